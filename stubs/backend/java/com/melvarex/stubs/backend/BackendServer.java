package com.melvarex.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the app's backend (the real server cannot be had). A small HTTPS server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1:443 that answers every web service the app calls from
 * one data file, stubs/backend/catalogue.json (catalogue, issues, users, purchases, ads).
 * The app keeps its own URLs: the JVM settings -Djdk.net.hosts.file=stubs/backend/hosts
 * (api.example -> 127.0.0.1) and -Djavax.net.ssl.trustStore=target/backend-trust.jks (the
 * self-signed certificate keytool makes at build time, key in target/backend.jks) point it here.
 *
 * Use: BackendServer.start() / BackendServer.stop() in tests (start in @Before, stop in @After),
 * or main() for a standalone run. callsTo(endpoint) gives the form parameters of every POST that
 * reached an endpoint since start().
 *
 * Web services: POST https://api.example/api56/NAME, form body, answer {"status":0,"data":{...}}
 * or {"status":1,"data":{"errorCode":n,"errorMessage":"..."}}, always HTTP 200, Cache-Control:
 * no-store. Ids asked are looked up, checkContentUpdates compares issueTimestamp with contentTs,
 * search matches keywords in the pages' text, logins check credentials, restore and
 * purchaseGoogleProduct confirm only the (productId, purchaseToken) pairs listed in "purchases".
 *
 * Files (GET):
 *  - /static/NAME.png?v=N and any other *.png / *.jpg path: a plain PNG made here, colour from
 *    the path, bigger when the path holds "hd" (covers: /covers/ID.png, /covers/ID_hd.png).
 *  - /rss/NAME.xml: RSS 2.0 feed of the catalogue's "news" whose "feed" is NAME ("actualites" where none).
 *  - /pages/NAME.html: a plain HTML page.
 *  - Issue files, under previewImagesDownloadUrl = https://api.example/files/ :
 *      /files/ID/toc.json                 table of contents, JSON array of themes
 *      /files/ID/hd/N.jpg, /files/ID/small/N.jpg  extract images (page N, 0-based)
 *      /files/ID/files.json               the issue's download list (DownloadManager):
 *          {"files":[{"part":"PDF|REFLOW|THUMBNAILS|ENRICHMENT","path":P,"url":U}, ...]}: GET each U and
 *          save it as ISSUE_DIR/P, where ISSUE_DIR = issue.getLocalStoragePath(). The files are
 *      /files/ID/ID.pdf                   the PDF (pdfName), password = the issue's pdfDecryptionKey
 *      /files/ID/reflow/reflow.json       articles [{id,title,subtitle,pages,images}]
 *      /files/ID/reflow/html/A_encrypt.html  article HTML, GenericFileUtils' text form (Base64)
 *      /files/ID/reflow/img/A.png         article image, referenced as ../img/A.png in the HTML
 *      /files/ID/thumbCache/N.bin         page N (0-based) thumbnail PNG, GenericFileUtils' binary form
 *      /files/ID/enrichment/enrichments.json  the issue's "enrichments" as is (pages as ReaderActivity
 *                                         reads them), for an issue that has some
 *      /files/ID/enrichment/NAME          each file they name: slide PNG, local HTML page, local video
 *                                         (a placeholder: an MP4 header only)
 * Encrypted files use the key made from the catalogue's "appId", the AppID of the app's
 * assets/generic_properties.xml.
 */
public final class BackendServer {

    public static final String BASE_URL = "https://api.example";
    private static final String[] WEB_SERVICES = {"fetchContents", "fetchContentContainers", "checkContentUpdates",
            "loginToEditor", "loginToKiosk", "loginToKioskByProfile", "purchaseGoogleProduct", "restorePurchases",
            "fetchSearchContents", "pushRegister", "spareActivationNotify", "monitoring", "fetchAd"};
    private static final int SEARCH_PAGE_SIZE = 10;
    // Held so the level set in start() stays (PDFBox warns of font fallbacks otherwise).
    private static final java.util.logging.Logger PDFBOX_LOGGER = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    private static HttpsServer server;
    private static java.util.concurrent.ExecutorService executor;
    private static JSONObject catalogue;
    private static final Map<String, List<Map<String, String>>> calls = new LinkedHashMap<>();

    private BackendServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        PDFBOX_LOGGER.setLevel(java.util.logging.Level.SEVERE);
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/catalogue.json"))), StandardCharsets.UTF_8));
        calls.clear();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        // Test runs started side by side on one machine share the port: wait for it (up to 5 min).
        long end = System.currentTimeMillis() + 300000;
        while (server == null) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port", 443)), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", BackendServer::handle);
        // One thread per exchange, so a slow client does not hold up the others.
        executor = java.util.concurrent.Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        executor.shutdown();
    }

    /** Form parameters of each POST received by that web service since start(), oldest first. */
    public static synchronized List<Map<String, String>> callsTo(String webService) {
        List<Map<String, String>> list = calls.get(webService);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443 (api.example)");
    }

    //region Dispatch
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/api56/") && "POST".equals(exchange.getRequestMethod())) {
                String name = path.substring("/api56/".length());
                Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                synchronized (BackendServer.class) {
                    calls.computeIfAbsent(name, k -> new ArrayList<>()).add(params);
                }
                JSONObject answer = answerWebService(name, params);
                if (answer == null) {
                    send(exchange, 404, "text/plain", "unknown service".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String[] parts = path.split("/");
            if (path.startsWith("/files/") && parts.length >= 4 && catalogue.getJSONObject("issues").has(parts[2])) {
                String contentId = parts[2];
                String file = path.substring(("/files/" + contentId + "/").length());
                byte[] body = issueFile(contentId, file);
                if (body != null) {
                    send(exchange, 200, file.endsWith(".json") ? "application/json; charset=utf-8" : file.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", body);
                    return;
                }
            }
            if (path.endsWith(".png") || path.endsWith(".jpg")) {
                int size = path.contains("hd") || path.contains("splash") || path.contains("banner") ? 4 : 1;
                send(exchange, 200, "image/png", png(60 * size, 80 * size, path.hashCode()));
            } else if (path.startsWith("/rss/") && path.endsWith(".xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", rss(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/pages/")) {
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + path.substring(7) + "</h1><p>Page de démonstration.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject answerWebService(String name, Map<String, String> params) throws JSONException {
        switch (name) {
            case "fetchApplicationData": return ok(applicationData());
            case "fetchContentContainers": return ok(contentContainers(params));
            case "fetchContents": return ok(contents(params, false));
            case "checkContentUpdates": return ok(contents(params, true));
            case "fetchSearchContents": return ok(search(params));
            case "loginToEditor": return loginToEditor(params);
            case "loginToKiosk":
            case "loginToKioskByProfile": return loginToKiosk(params, name.endsWith("ByProfile"));
            case "restorePurchases":
            case "purchaseGoogleProduct": return ok(confirmedPurchases(params));
            case "fetchAd": return fetchAd(params);
            case "pushRegister":
            case "monitoring":
            case "spareActivationNotify": return ok(new JSONObject());
            default: return null;
        }
    }
    //endregion

    //region Web services
    private static JSONObject applicationData() throws JSONException {
        JSONObject params = copy(catalogue.getJSONObject("params"));
        for (String webService : WEB_SERVICES) {
            params.put(webService + "WS", BASE_URL + "/api56/" + webService);
        }
        JSONObject data = new JSONObject();
        data.put("params", params);
        data.put("display", catalogue.getJSONObject("display"));
        return data;
    }

    /** Rubrics and categories asked for (rubricIds / categoryIds), with their issue counts. */
    private static JSONObject contentContainers(Map<String, String> params) throws JSONException {
        JSONObject data = new JSONObject();
        for (String kind : new String[]{"rubrics", "categories"}) {
            JSONObject known = catalogue.getJSONObject(kind);
            JSONObject found = new JSONObject();
            for (String id : stringList(params.get(kind.equals("rubrics") ? "rubricIds" : "categoryIds"))) {
                if (!known.has(id)) continue;
                JSONObject container = copy(known.getJSONObject(id));
                int count = container.getJSONArray("contentIds").length();
                container.put("issueCount", count);
                container.put("issueDisplayRange", Math.min(container.optInt("issueDisplayRange", count), count));
                found.put(id, container);
            }
            if (found.length() > 0) data.put(kind, found);
        }
        return data;
    }

    /**
     * Issues asked for (contentIds), grouped by the rubric or category holding them; unknown ids go
     * to "unavailable". For an update check, only issues newer than the contentTs sent are given.
     */
    private static JSONObject contents(Map<String, String> params, boolean updatesOnly) throws JSONException {
        List<String> ids = stringList(params.get("contentIds"));
        List<String> timestamps = stringList(params.get("contentTs"));
        JSONObject issues = catalogue.getJSONObject("issues");
        JSONObject data = new JSONObject();
        JSONArray unavailable = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (!issues.has(id)) {
                unavailable.put(id);
                continue;
            }
            JSONObject issue = issueJson(id);
            if (updatesOnly && i < timestamps.size() && issue.getLong("issueTimestamp") <= Long.parseLong(timestamps.get(i))) continue;
            String container = containerOf(id);
            if (!data.has(container)) data.put(container, new JSONArray());
            data.getJSONArray(container).put(issue);
        }
        if (unavailable.length() > 0) data.put("unavailable", unavailable);
        return data;
    }

    /**
     * Pages whose text matches the phrase: every word (AND), any word (OR) or the whole phrase
     * (EQUAL), case and accents ignored. Sorted by date (newest first) or by matching page count.
     */
    private static JSONObject search(Map<String, String> params) throws JSONException {
        String phrase = String.join(" ", stringList(params.get("keywords"))).trim();
        String mode = params.getOrDefault("searchMode", "AND");
        List<String> words = new ArrayList<>();
        if ("EQUAL".equals(mode)) words.add(normalize(phrase));
        else for (String word : normalize(phrase).split("\\s+")) if (!word.isEmpty()) words.add(word);

        List<JSONObject> results = new ArrayList<>();
        JSONObject issues = catalogue.getJSONObject("issues");
        for (String id : keys(issues)) {
            JSONArray pages = issues.getJSONObject(id).getJSONArray("pages");
            JSONArray matching = new JSONArray();
            for (int p = 0; p < pages.length(); p++) {
                String text = normalize(pages.getString(p));
                int found = 0;
                for (String word : words) if (text.contains(word)) found++;
                if (!words.isEmpty() && ("OR".equals(mode) ? found > 0 : found == words.size())) matching.put(p + 1);
            }
            if (matching.length() > 0) {
                results.add(new JSONObject().put("contentId", id).put("pages", matching)
                        .put("publicationDate", issues.getJSONObject(id).getString("publicationDate")));
            }
        }
        boolean byDate = "date".equals(params.get("sortBy"));
        results.sort((a, b) -> byDate ? b.optString("publicationDate").compareTo(a.optString("publicationDate"))
                : b.optJSONArray("pages").length() - a.optJSONArray("pages").length());

        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        JSONArray contents = new JSONArray();
        for (int i = offset; i < Math.min(results.size(), offset + SEARCH_PAGE_SIZE); i++) {
            JSONObject result = results.get(i);
            result.remove("publicationDate");
            contents.put(result.put("rank", i));
        }
        return new JSONObject()
                .put("searchId", params.containsKey("searchId") ? params.get("searchId") : "s" + Integer.toHexString((mode + phrase).hashCode()))
                .put("total", results.size())
                .put("filteredKeywords", new JSONArray(words))
                .put("contents", contents);
    }

    private static JSONObject loginToEditor(Map<String, String> params) throws JSONException {
        JSONArray users = catalogue.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("login").equals(params.get("login")) && user.getString("password").equals(params.get("password"))) {
                JSONObject data = copy(user);
                data.remove("login");
                data.remove("password");
                return ok(data);
            }
        }
        return error(1, "Identifiant ou mot de passe incorrect.");
    }

    private static JSONObject loginToKiosk(Map<String, String> params, boolean byProfile) throws JSONException {
        JSONArray users = catalogue.getJSONArray("kioskUsers");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            boolean match = byProfile ? user.getString("profile").equals(params.get("profile"))
                    : user.getString("login").equals(params.get("login")) && user.getString("password").equals(params.get("password"));
            if (match) {
                return ok(new JSONObject().put("kioskUserToken", user.getString("kioskUserToken"))
                        .put("login", user.getString("login")).put("profile", user.getString("profile"))
                        .put("sessionProtection", user.optInt("sessionProtection")));
            }
        }
        return error(1, byProfile ? "Profil inconnu." : "Identifiant ou mot de passe incorrect.");
    }

    /**
     * Restore (inAppsHistory / subsHistory arrays) and purchase confirmation (productId,
     * purchaseToken, productType 1 in-app / 2 subscription) both answer with the pairs the catalogue
     * knows: "products" [productId] for in-apps, "subscriptions" [{productId, purchaseToken,
     * startDate, endDate, autoRenewing}] for subscriptions.
     */
    private static JSONObject confirmedPurchases(Map<String, String> params) throws JSONException {
        JSONArray asked;
        boolean subscriptions;
        if (params.containsKey("productId")) {
            asked = new JSONArray().put(new JSONObject().put("productId", params.get("productId")).put("purchaseToken", params.get("purchaseToken")));
            subscriptions = "2".equals(params.get("productType"));
        } else {
            subscriptions = params.containsKey("subsHistory");
            asked = new JSONArray(params.getOrDefault(subscriptions ? "subsHistory" : "inAppsHistory", "[]"));
        }
        JSONArray confirmed = new JSONArray();
        JSONArray purchases = catalogue.getJSONArray("purchases");
        for (int i = 0; i < asked.length(); i++) {
            JSONObject purchase = asked.getJSONObject(i);
            for (int j = 0; j < purchases.length(); j++) {
                JSONObject known = purchases.getJSONObject(j);
                if (known.getString("productId").equals(purchase.optString("productId"))
                        && known.getString("purchaseToken").equals(purchase.optString("purchaseToken"))
                        && known.has("endDate") == subscriptions) {
                    confirmed.put(subscriptions ? known : known.getString("productId"));
                }
            }
        }
        return new JSONObject().put(subscriptions ? "subscriptions" : "products", confirmed);
    }

    private static JSONObject fetchAd(Map<String, String> params) throws JSONException {
        JSONObject ads = catalogue.getJSONObject("ads");
        String adId = params.get("fcadId");
        if (adId == null || !ads.has(adId)) return error(2, "Publicité inconnue.");
        return ok(copy(ads.getJSONObject(adId)).put("adId", adId));
    }
    //endregion

    //region Issues and their files
    /**
     * The issue as the app reads it; "pages", "articles", "tableOfContents" and "enrichments" stay
     * server-side.
     */
    private static JSONObject issueJson(String id) throws JSONException {
        JSONObject source = catalogue.getJSONObject("issues").getJSONObject(id);
        JSONObject issue = new JSONObject();
        issue.put("contentId", id);
        issue.put("issueTimestamp", source.getLong("issueTimestamp"));
        issue.put("issueName", source.getString("issueName"));
        issue.put("publicationDate", source.getString("publicationDate"));
        issue.put("publicationTimestamp", parseDate(source.getString("publicationDate")) / 1000);
        issue.put("coverURL", BASE_URL + "/covers/" + id + ".png");
        issue.put("coverHDURL", BASE_URL + "/covers/" + id + "_hd.png");
        issue.put("coverTimestamp", source.getLong("issueTimestamp"));
        issue.put("idForPublisher", "PET" + id);
        issue.put("productId", source.getString("productId"));
        issue.put("isNotPurchasable", false);
        issue.put("hasReflow", source.has("articles"));
        issue.put("hasIndexes", false);
        issue.put("hasTableOfContents", source.has("tableOfContents"));
        issue.put("hasEnrichment", source.has("enrichments"));
        issue.put("pdfName", id + ".pdf");
        issue.put("pdfDecryptionKey", source.getString("pdfDecryptionKey"));
        issue.put("extractPages", new JSONArray().put(1));
        issue.put("previewDurationInSeconds", 60);
        issue.put("readerProperties", new JSONObject().put("READING_DIRECTION", "LEFT_TO_RIGHT"));
        issue.put("supplements", new JSONArray());
        return issue;
    }

    private static byte[] issueFile(String id, String file) throws Exception {
        JSONObject issue = catalogue.getJSONObject("issues").getJSONObject(id);
        JSONArray pages = issue.getJSONArray("pages");
        JSONArray articles = issue.optJSONArray("articles");
        JSONArray enrichments = issue.optJSONArray("enrichments");
        if (file.equals("files.json")) return utf8(fileList(id, pages.length(), articles, enrichments).toString());
        if (file.equals(id + ".pdf")) return pdf(issue.getString("issueName"), pages, issue.getString("pdfDecryptionKey"));
        if (file.equals("toc.json") && issue.has("tableOfContents")) return utf8(issue.getJSONArray("tableOfContents").toString());
        if (file.startsWith("thumbCache/") && file.endsWith(".bin")) {
            int page = Integer.parseInt(file.substring(11, file.length() - 4));
            return page < pages.length() ? encrypt(png(60, 80, (id + page).hashCode())) : null;
        }
        if (enrichments != null && file.equals("enrichment/enrichments.json")) return utf8(enrichments.toString());
        if (enrichments != null && file.startsWith("enrichment/") && enrichmentFiles(enrichments).contains(file.substring(11))) {
            if (file.endsWith(".png")) return png(120, 80, file.hashCode());
            if (file.endsWith(".html")) return utf8("<html><body><h1>" + issue.getString("issueName") + "</h1><p>Fiche technique.</p></body></html>");
            return new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        }
        for (int i = 0; articles != null && i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            String articleId = article.getString("id");
            if (file.equals("reflow/html/" + articleId + "_encrypt.html")) {
                return java.util.Base64.getEncoder().encode(encrypt(utf8("<h1>" + article.getString("title") + "</h1><h2>" + article.getString("subtitle")
                        + "</h2><img src=\"../img/" + articleId + ".png\"/><p>" + article.getString("text") + "</p>")));
            }
            if (file.equals("reflow/img/" + articleId + ".png")) return png(120, 80, articleId.hashCode());
        }
        if (file.equals("reflow/reflow.json") && articles != null) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                list.put(new JSONObject().put("id", article.getString("id")).put("title", article.getString("title"))
                        .put("subtitle", article.getString("subtitle")).put("pages", article.getJSONArray("pages"))
                        .put("images", new JSONArray().put("img/" + article.getString("id") + ".png")));
            }
            return utf8(list.toString());
        }
        return null;
    }

    private static JSONObject fileList(String id, int pageCount, JSONArray articles, JSONArray enrichments) throws JSONException {
        JSONArray files = new JSONArray();
        addFile(files, id, "PDF", id + ".pdf");
        if (articles != null) {
            addFile(files, id, "REFLOW", "reflow/reflow.json");
            for (int i = 0; i < articles.length(); i++) {
                String articleId = articles.getJSONObject(i).getString("id");
                addFile(files, id, "REFLOW", "reflow/html/" + articleId + "_encrypt.html");
                addFile(files, id, "REFLOW", "reflow/img/" + articleId + ".png");
            }
        }
        for (int page = 0; page < pageCount; page++) addFile(files, id, "THUMBNAILS", "thumbCache/" + page + ".bin");
        if (enrichments != null) {
            addFile(files, id, "ENRICHMENT", "enrichment/enrichments.json");
            for (String name : enrichmentFiles(enrichments)) addFile(files, id, "ENRICHMENT", "enrichment/" + name);
        }
        return new JSONObject().put("files", files);
    }

    /** Files of the enrichment folder that the enrichments name: slides, local videos, local HTML. */
    private static List<String> enrichmentFiles(JSONArray enrichmentPages) throws JSONException {
        List<String> names = new ArrayList<>();
        for (int p = 0; p < enrichmentPages.length(); p++) {
            JSONArray enrichments = enrichmentPages.getJSONObject(p).getJSONArray("enrichments");
            for (int i = 0; i < enrichments.length(); i++) {
                JSONObject properties = enrichments.getJSONObject(i).optJSONObject("properties");
                if (properties == null) continue;
                JSONArray slides = properties.optJSONArray("slides");
                for (int s = 0; slides != null && s < slides.length(); s++) names.add(slides.getJSONObject(s).getString("resource"));
                String source = properties.optString("source");
                boolean localVideo = "VIDEO".equals(enrichments.getJSONObject(i).getString("type")) && !source.isEmpty() && !source.contains("://");
                if (localVideo || "LOCAL".equals(properties.optString("sourceType"))) names.add(source);
            }
        }
        return names;
    }

    private static void addFile(JSONArray files, String id, String part, String path) throws JSONException {
        files.put(new JSONObject().put("part", part).put("path", path).put("url", BASE_URL + "/files/" + id + "/" + path));
    }

    /** One page per text, with the issue name on top; password-protected when the key is set. */
    private static byte[] pdf(String title, JSONArray pages, String password) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages.length(); i++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 16);
                    content.newLineAtOffset(40, 540);
                    content.showText(title + " – page " + (i + 1));
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(0, -40);
                    content.showText(pages.getString(i));
                    content.endText();
                }
            }
            if (!password.isEmpty()) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
    //endregion

    /**
     * The app's file encryption (see com.melvarex.utils.GenericFileUtils): AES/CBC/PKCS5Padding,
     * key = first 16 bytes of SHA-256(appId), output = random 16-byte IV + ciphertext.
     */
    private static byte[] encrypt(byte[] content) throws Exception {
        byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(utf8(catalogue.getString("appId"))), 16);
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(content));
        return out.toByteArray();
    }
    //endregion

    //region RSS and images
    private static String rss(String path) throws JSONException {
        SimpleDateFormat rssDate = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Actualités</title><link>")
                .append(BASE_URL).append(path).append("</link><description>Petrolette</description>\n");
        JSONArray news = catalogue.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            if (!path.equals("/rss/" + item.optString("feed", "actualites") + ".xml")) continue;
            xml.append("<item><title>").append(item.getString("title")).append("</title><link>").append(BASE_URL).append("/pages/actu-").append(i + 1)
                    .append(".html</link><guid>actu-").append(i + 1).append("</guid><description>").append(item.getString("description"))
                    .append("</description><pubDate>").append(rssDate.format(parseDate(item.getString("date"))))
                    .append("</pubDate><enclosure url=\"").append(BASE_URL).append("/static/actu_").append(i + 1).append(".png\" type=\"image/png\" length=\"0\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /** A plain PNG of one colour (8-bit RGB, no filter). */
    static byte[] png(int width, int height, int seed) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int offset = y * (1 + width * 3) + 1 + x * 3;
                raw[offset] = (byte) (0x40 | (seed & 0xBF));
                raw[offset + 1] = (byte) (0x40 | ((seed >> 8) & 0xBF));
                raw[offset + 2] = (byte) (0x40 | ((seed >> 16) & 0xBF));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        header[0] = (byte) (width >>> 24); header[1] = (byte) (width >>> 16); header[2] = (byte) (width >>> 8); header[3] = (byte) width;
        header[4] = (byte) (height >>> 24); header[5] = (byte) (height >>> 16); header[6] = (byte) (height >>> 8); header[7] = (byte) height;
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        for (int shift = 24; shift >= 0; shift -= 8) out.write(data.length >>> shift);
        out.write(typeBytes);
        out.write(data);
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (crc.getValue() >>> shift));
    }
    //endregion

    //region Helpers
    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 0).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("errorCode", code).put("errorMessage", message));
    }

    /** The container (rubric, else category) listing the issue, as fetchContents groups issues. */
    private static String containerOf(String contentId) throws JSONException {
        for (String kind : new String[]{"rubrics", "categories"}) {
            JSONObject containers = catalogue.getJSONObject(kind);
            for (String id : keys(containers)) {
                if (stringList(containers.getJSONObject(id).getJSONArray("contentIds").toString()).contains(contentId)) return id;
            }
        }
        return "contents";
    }

    private static List<String> stringList(String jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        if (jsonArray == null) return list;
        JSONArray array = new JSONArray(jsonArray);
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static List<String> keys(JSONObject object) {
        List<String> list = new ArrayList<>();
        object.keys().forEachRemaining(list::add);
        Collections.sort(list);
        return list;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static String normalize(String text) {
        return java.text.Normalizer.normalize(text.toLowerCase(Locale.FRENCH), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static long parseDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(date.contains("T") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int equal = pair.indexOf('=');
            params.put(URLDecoder.decode(equal < 0 ? pair : pair.substring(0, equal), "UTF-8"),
                    equal < 0 ? "" : URLDecoder.decode(pair.substring(equal + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    //endregion
}
