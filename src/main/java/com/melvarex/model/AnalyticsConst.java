/*
 * Collects the string constants that name analytics events, their parameter keys, a few fixed
 * parameter values and screen names, so callers share one spelling of each. The class holds no
 * state and no logic; each member is a compile-time constant, so javac inlines the value into any
 * class that reads it, and a changed value reaches those classes only when they are recompiled.
 */
package com.melvarex.model;

public class AnalyticsConst {

  /**
   * Event names: the values are lower-case French words joined by underscores and keep their
   * accents, so the Java name is only a label and the string itself is what any consumer matches
   * on.
   */
  public static final String PAGE_DISPLAYED = "page_affichée";
  public static final String PAGE_BOOKMARK = "favori_ajouté";
  public static final String ENRICHMENT_ACTIVATED = "enrichissement_affiché";
  public static final String INTERSTITIAL_DISPLAYED = "interstitiel_affiché";
  public static final String INTERSTITIAL_CLICKED = "interstitiel_selectionné";
  public static final String REFLOW_ARTICLE_DISPLAYED = "article_reflow_affiché";
  public static final String REFLOW_ARTICLE_SPOKEN = "article_reflow_lu";
  public static final String ASSOCIATED_APP_OPENED = "application_associée_ouverte";
  public static final String ISSUE_PAGE_OPENED = "fiche_édition_ouverte";
  public static final String WEB_LINK_CLICKED = "lien_web_ouvert";
  public static final String PREVIOUS_BUTTON_CLICKED = "page_précédente_cliquée";
  /**
   * Paired state values: each pair names two states of one setting, and the two strings of a pair
   * must stay different for the states to be told apart.
   */
  public static final String SUBSCRIBER_CONNECTED = "connecté";
  public static final String SUBSCRIBER_DISCONNECTED = "déconnecté";
  public static final String PUSH_DEACTIVATED = "desactivé";
  public static final String PUSH_ACTIVATED = "activé";
  public static final String KEYWORD = "mot_clé";
  public static final String READ_ISSUE = "édition_lue";
  public static final String ISSUE_DOWNLOADED = "édition_téléchargée";
  public static final String ISSUE_DELETED = "édition_supprimée";
  public static final String ISSUE_SHARED = "édition_partagée";
  public static final String ISSUE_PURCHASED = "édition_achetée";
  public static final String READER_OPTIONS = "options_de_lecture";
  public static final String STORE_SUBSCRIPTION = "abonné_store";
  public static final String EDITOR_SUBSCRIPTION = "abonnement_éditeur";
  /**
   * Property names follow, then the two values STORE_SUBSCRIBER and STORE_NON_SUBSCRIBER, which
   * differ only by the non_ prefix.
   */
  public static final String USER_PROPERTIES = "propriétés_utilisateur";
  public static final String LIBRARY_CONTAIN_ISSUES = "nb_éditions_téléchargées";
  public static final String PUSH_ACTIVATION = "état_activation_push";
  public static final String STORE_SUBSCRIBER = "abonné";
  public static final String STORE_NON_SUBSCRIBER = "non_abonné";
  public static final String SEARCH_MODE = "mode_de_recherche";
  public static final String SORT_BY = "tri_par";
  public static final String SEARCH_ACTIVATED = "recherche_activée";
  public static final String SEARCH_CP_ACTIVATED = "recherche_cp_activée";
  /**
   * Parameter keys; CONTENT_ID and PRODUCT_ID are the only keys in camelCase English, so a
   * consumer matching keys must not assume one naming style.
   */
  public static final String PAGE_NUMBER = "page";
  public static final String TYPE = "type";
  public static final String CONTENT_ID = "contentId";
  public static final String PRODUCT_ID = "productId";
  public static final String CONTENT_CODE = "code";
  public static final String URL = "url";
  public static final String NAME = "nom";
  /**
   * The key's value names its unit, seconds, so numbers stored under it should be seconds rather
   * than milliseconds.
   */
  public static final String DURATION = "durée_en_secondes";
  public static final String STORE_SUBSCRIPTIONS_DISPLAYED = "offres_abonnements_affichées";
  public static final String STORE_SUBSCRIPTION_PURCHASED = "abonnement_souscrit";
  public static final String NIGHT_MODE = "mode_nuit";
  public static final String LANDSCAPE_MODE = "mode_landscape";
  public static final String SIMPLE_PAGE = "mode_simple_page";
  public static final String TWIN_VIEW_MODE = "mode_twin_view";

  /**
   * Screen names with the ATI_ prefix use upper-case ASCII without accents, unlike the event
   * strings above, so they form a separate naming scheme.
   */
  public static final String ATI_SOMMAIRE = "SOMMAIRE";
  public static final String ATI_EXTRAIT = "EXTRAIT";
  public static final String ATI_ARTICLE_RSS = "ARTICLE_RSS";
  public static final String ATI_RUBRIQUE = "RUBRIQUE";
  public static final String ATI_CONNEXION = "CONNEXION";
  public static final String ATI_ACCUEIL = "ACCUEIL";
  public static final String ATI_MODE_ARTICLE = "MODE_ARTICLE";
  public static final String ATI_FICHE_EDITION = "FICHE_EDITION";
  public static final String ATI_MENU_PLUS = "PLUS";
  public static final String ATI_LISEUSE = "LISEUSE";
  public static final String ATI_CATEGORIE = "CATEGORIE";
  public static final String ATI_RECHERCHE = "RECHERCHE";
  public static final String ATI_FLUX_RSS = "FLUX_RSS";
  public static final String ATI_ABONNEMENTS_STORE = "ABONNEMENTS_STORE";
  public static final String ATI_FAVORIS = "FAVORIS";
  public static final String ATI_MES_EDITIONS = "MES_EDITIONS";
  public static final String ATI_PARAMETRES_CONSENTEMENT = "PARAMETRES_CONSENTEMENT";
  public static final String ATI_LANDING_PAGE = "LANDING_PAGE";
  public static final String ATI_PARAMETRES = "PARAMETRES";
  public static final String ATI_A_PROPOS = "A_PROPOS";
  public static final String ATI_COMPTE = "COMPTE";
  public static final String ATI_WEB = "WEB";
}
