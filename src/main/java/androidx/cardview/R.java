package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f030087;
    public static final int cardCornerRadius = 0x7f030088;
    public static final int cardElevation = 0x7f030089;
    public static final int cardMaxElevation = 0x7f03008b;
    public static final int cardPreventCornerOverlap = 0x7f03008c;
    public static final int cardUseCompatPadding = 0x7f03008d;
    public static final int cardViewStyle = 0x7f03008e;
    public static final int contentPadding = 0x7f030103;
    public static final int contentPaddingBottom = 0x7f030104;
    public static final int contentPaddingLeft = 0x7f030106;
    public static final int contentPaddingRight = 0x7f030107;
    public static final int contentPaddingTop = 0x7f030109;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f050032;
    public static final int cardview_light_background = 0x7f050033;
    public static final int cardview_shadow_end_color = 0x7f050034;
    public static final int cardview_shadow_start_color = 0x7f050035;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f060058;
    public static final int cardview_default_elevation = 0x7f060059;
    public static final int cardview_default_radius = 0x7f06005a;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f11000e;
    public static final int CardView = 0x7f110113;
    public static final int CardView_Dark = 0x7f110114;
    public static final int CardView_Light = 0x7f110115;

    private style() {}
  }

  public static final class styleable {
    /** Attributes that can be used with a CardView.
     @see #CardView_android_minHeight
     @see #CardView_android_minWidth
     @see #CardView_cardBackgroundColor
     @see #CardView_cardCornerRadius
     @see #CardView_cardElevation
     @see #CardView_cardMaxElevation
     @see #CardView_cardPreventCornerOverlap
     @see #CardView_cardUseCompatPadding
     @see #CardView_contentPadding
     @see #CardView_contentPaddingBottom
     @see #CardView_contentPaddingLeft
     @see #CardView_contentPaddingRight
     @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f030087, 0x7f030088,
      0x7f030089, 0x7f03008b, 0x7f03008c, 0x7f03008d,
      0x7f030103, 0x7f030104, 0x7f030106, 0x7f030107,
      0x7f030109
    };
    /**
      <p>This symbol is the offset where the {@link android.R.attr#minHeight android:minHeight}
      attribute's value can be found in the {@link #CardView} array.
      @attr name android:minHeight
    */
    public static final int CardView_android_minHeight = 1;
    /**
      <p>This symbol is the offset where the {@link android.R.attr#minWidth android:minWidth}
      attribute's value can be found in the {@link #CardView} array.
      @attr name android:minWidth
    */
    public static final int CardView_android_minWidth = 0;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
      attribute's value can be found in the {@link #CardView} array.
      @attr name cardBackgroundColor
    */
    public static final int CardView_cardBackgroundColor = 2;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
      attribute's value can be found in the {@link #CardView} array.
      @attr name cardCornerRadius
    */
    public static final int CardView_cardCornerRadius = 3;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
      attribute's value can be found in the {@link #CardView} array.
      @attr name cardElevation
    */
    public static final int CardView_cardElevation = 4;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
      attribute's value can be found in the {@link #CardView} array.
      @attr name cardMaxElevation
    */
    public static final int CardView_cardMaxElevation = 5;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
      attribute's value can be found in the {@link #CardView} array.
      @attr name cardPreventCornerOverlap
    */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
      attribute's value can be found in the {@link #CardView} array.
      @attr name cardUseCompatPadding
    */
    public static final int CardView_cardUseCompatPadding = 7;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
      attribute's value can be found in the {@link #CardView} array.
      @attr name contentPadding
    */
    public static final int CardView_contentPadding = 8;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
      attribute's value can be found in the {@link #CardView} array.
      @attr name contentPaddingBottom
    */
    public static final int CardView_contentPaddingBottom = 9;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
      attribute's value can be found in the {@link #CardView} array.
      @attr name contentPaddingLeft
    */
    public static final int CardView_contentPaddingLeft = 10;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
      attribute's value can be found in the {@link #CardView} array.
      @attr name contentPaddingRight
    */
    public static final int CardView_contentPaddingRight = 11;
    /**
      <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
      attribute's value can be found in the {@link #CardView} array.
      @attr name contentPaddingTop
    */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
