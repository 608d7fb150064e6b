package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.petrolette.R;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.TriangleView;
import com.melvarex.views.overview.*;
import com.melvarex.views.widget.BannerWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ZzTmpHelperDViewsTest {
    @Test
    public void views() {
        androidx.appcompat.app.AppCompatActivity a = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        ContentsGridView grid = new ContentsGridView(a);
        a.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        List<IssueCoverView.IssueCoverViewAdapter> l = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            IssueCoverView.IssueCoverViewAdapter ad = new IssueCoverView.IssueCoverViewAdapter();
            ad.title = "T" + i; ad.triangleViewAdapter = new TriangleView.TriangleViewAdapter(); ad.triangleViewAdapter.triangleVisible = i % 2 == 0;
            ad.onStorageIconVisible = true; ad.coverURL = "https://api.example/covers/1.png";
            l.add(ad);
        }
        grid.appendAdaptersWithData(l);
        grid.setProgressShown(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HDV GRID children " + grid.getChildCount() + " h=" + grid.getHeight() + " w=" + grid.getWidth());
        View c0 = grid.getChildAt(0);
        System.out.println("HDV cover0 " + c0.getClass().getSimpleName() + " " + c0.getWidth() + "x" + c0.getHeight());
        grid.scrollToPosition(30);
        shadowOf(Looper.getMainLooper()).idle();
        grid.setProgressShown(false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HDV count " + grid.getAdapter().getItemCount());

        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        OverviewView ov = (OverviewView) LayoutInflater.from(a).inflate(R.layout.overview_layout, root, false);
        root.addView(ov);
        ov.setSearchButtonVisible(true);
        ALaUneView un = new ALaUneView(a);
        ov.addChildView(un);
        ALaUneView.ALaUneViewAdapter ua = new ALaUneView.ALaUneViewAdapter(); ua.rubricName = "À la une"; ua.coverName = "N° 103"; ua.coverLayerViewAdapter = new com.melvarex.views.cover.CoverLayerView.CoverLayerViewAdapter(); ua.coverLayerViewAdapter.coverLayerVisible = true; ua.coverLayerViewAdapter.isProgressVisible = true; ua.coverLayerViewAdapter.progress = 40;
        ua.triangleViewAdapter = new TriangleView.TriangleViewAdapter(); ua.triangleViewAdapter.triangleVisible = true; un.bindAdapterToView(ua);
        ov.addSpaceBetweenViews();
        RubricPreviewView rp = new RubricPreviewView(a);
        ov.addChildView(rp);
        RubricPreviewView.RubricPreviewViewAdapter rpa = new RubricPreviewView.RubricPreviewViewAdapter();
        rpa.title = "Rub"; rpa.isShortcutViewShown = true; rpa.mainColor = 0xFFC0392B;
        for (int i = 0; i < 3; i++) rpa.addCoverViewAdapter(l.get(i));
        rp.fillViewWithData(rpa);
        BannerWidget bw = new BannerWidget(a);
        BannerWidget.BannerWidgetAdapter bwa = new BannerWidget.BannerWidgetAdapter();
        bwa.text = "hello"; bwa.buttonTitle = "Go"; bwa.backgroundColor = "#1E3A5F"; bwa.textColor = "#FFFFFF";
        bw.fillViewWithData(bwa); bw.setTag("hl");
        ov.addSpaceBetweenViews(); ov.addChildView(bw);
        SubscriptionHighlightView sh = new SubscriptionHighlightView(a); sh.fillViewWithData(new SubscriptionHighlightView.SubscriptionHighlightViewAdapter()); sh.setDescription("Abo");
        ov.addChildView(sh);
        RubricShortcutsView rs = new RubricShortcutsView(a); rs.addLink("r1", "Le mag"); ov.addChildView(rs);
        InfoView iv = new InfoView(a); InfoView.InfoViewAdapter iva = new InfoView.InfoViewAdapter(); iva.description = "d"; iva.buttonTitle = "b"; iv.fillViewWithData(iva); ov.addChildView(iv);
        WebLinksView wl = new WebLinksView(a); WebLinksView.WebLinksViewAdapter wla = new WebLinksView.WebLinksViewAdapter(); wla.title = "L"; wla.addWebLink("", "site"); wl.fillViewWithData(wla); ov.addChildView(wl);
        ov.addChildView(new SASBannerLayout(a));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ((android.view.ViewGroup) ov.findViewById(R.id.content_layout)).getChildCount(); i++) {
            View v = ((android.view.ViewGroup) ov.findViewById(R.id.content_layout)).getChildAt(i);
            System.out.println("HDV MOD " + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight());
        }
        View cov = rp.findViewById(R.id.recycler_view);
        System.out.println("HDV RP recycler " + cov.getWidth() + "x" + cov.getHeight() + " children " + ((android.view.ViewGroup) cov).getChildCount());
        for (int i = 0; i < ((android.view.ViewGroup) cov).getChildCount(); i++) { View v = ((android.view.ViewGroup) cov).getChildAt(i); System.out.println("HDV   item " + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()); }
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(root.getWidth(), ov.findViewById(R.id.content_layout).getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        ov.findViewById(R.id.content_layout).draw(new android.graphics.Canvas(bmp));
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream("/tmp/hd/ov.png")) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo); } catch (Exception e) { throw new RuntimeException(e); }
        ov.removeChildViewWithTag("hl");
        System.out.println("HDV after remove " + ((android.view.ViewGroup) ov.findViewById(R.id.content_layout)).getChildCount());
    }
}
