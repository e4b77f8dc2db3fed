// Stands in for Steam's community market server, which can't be reached here: it answers the
// search render and the listing render paths on 127.0.0.1 from the items in stubs/market/items.json.
package steam;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the currencies and items of stubs/market/items.json on 127.0.0.1. Every request goes
 * through answer, which keeps the raw query in lastQuery, decodes its pairs and routes the search
 * render path to search and listing render paths to listings; any other path gets a 404. Search
 * keeps the asked appid's items whose names contain the query, ignoring case, and prices rows in
 * currency "1". Listings renders a row per offer of the exactly named item, with listing ids 1000
 * plus the offer index and asset ids 5000 plus it. Page wraps either in the same JSON fields.
 */
public class MarketServer {

    static class Data {
        Map<String, Currency> currencies;
        List<Item> items;
    }

    static class Currency {
        String symbol;
        double rate;
    }

    static class Item {
        int appid;
        String name;
        String color;
        String icon;
        List<Map<String, String>> descriptions;
        List<Offer> offers;
    }

    static class Offer {
        String status;
        int price;
    }

    private static final String CONTEXT_ID = "2";

    private final Data data;
    private final HttpServer server;
    /** The query string of the latest request, as it arrived. */
    public volatile String lastQuery;

    /** Starts the server on 127.0.0.1 at the given port, or at a free one for 0. */
    public MarketServer(int port) throws IOException {
        try (FileReader reader = new FileReader("stubs/market/items.json", StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        lastQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = new HashMap<>();
        if (lastQuery != null) {
            for (String pair : lastQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
        Map<String, Object> json = null;
        if (path.equals("/market/search/render")) {
            json = search(query);
        } else if (path.matches("/market/listings/\\d+/[^/]+/render")) {
            String[] parts = path.split("/");
            json = listings(Integer.parseInt(parts[3]), decode(parts[4]), query);
        }
        byte[] body = (json == null ? "Not Found" : new Gson().toJson(json)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", json == null ? "text/html" : "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The items of a game whose names hold the query, sorted when asked, one page of them. Offers are
     * listed cheapest first, as Steam lists them, so the first is the price an item starts at. */
    private Map<String, Object> search(Map<String, String> query) {
        int appid = Integer.parseInt(query.get("appid"));
        String text = query.containsKey("query") ? query.get("query").toLowerCase(Locale.ROOT) : "";
        List<Item> found = new ArrayList<>();
        for (Item item : data.items) {
            if (item.appid == appid && item.name.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(item);
            }
        }
        final boolean byPrice = "price".equals(query.get("sort_column"));
        if (byPrice || "quantity".equals(query.get("sort_column"))) {
            Comparator<Item> order = new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    return byPrice ? Integer.compare(a.offers.get(0).price, b.offers.get(0).price)
                            : Integer.compare(a.offers.size(), b.offers.size());
                }
            };
            Collections.sort(found, "desc".equals(query.get("sort_dir")) ? Collections.reverseOrder(order) : order);
        }
        int start = Integer.parseInt(query.get("start"));
        int count = Integer.parseInt(query.get("count"));
        StringBuilder html = new StringBuilder();
        for (int i = 0; start + i < Math.min(start + count, found.size()); i++) {
            Item item = found.get(start + i);
            html.append(String.format("<a class=\"market_listing_row_link\" href=\"%s/market/listings/%d/%s\">"
                            + "<div class=\"market_listing_row market_recent_listing_row\">"
                            + "<img id=\"result_%d_image\" src=\"%s\" style=\"border-color: #%s;\">"
                            + "<div class=\"market_listing_their_price\"><span class=\"market_table_value\">"
                            + "<span class=\"market_listing_header\">Starting at:</span><span class=\"normal_price\">%s USD</span></span></div>"
                            + "<span class=\"market_listing_num_listings_qty\">%d</span>"
                            + "<span id=\"result_%d_name\" class=\"market_listing_item_name\">%s</span></div></a>",
                    url(), appid, encode(item.name), i, image(item), item.color,
                    price(item.offers.get(0).price, "1"), item.offers.size(), i, escape(item.name)));
        }
        if (found.isEmpty()) {
            html.append("<div class=\"market_listing_table_message\">There were no items matching your search. Try again with different keywords.</div>");
        }
        return page(start, count, found.size(), html);
    }

    /** One page of an item's sell offers with the item's details, in the asked currency. */
    private Map<String, Object> listings(int appid, String name, Map<String, String> query) {
        List<Offer> offers = Collections.emptyList();
        Item item = null;
        for (Item candidate : data.items) {
            if (candidate.appid == appid && candidate.name.equals(name)) {
                item = candidate;
                offers = candidate.offers;
            }
        }
        int start = Integer.parseInt(query.get("start"));
        int count = Integer.parseInt(query.get("count"));
        StringBuilder html = new StringBuilder();
        Map<String, Object> listingInfo = new LinkedHashMap<>();
        Map<String, Object> assets = new LinkedHashMap<>();
        for (int n = start; n < Math.min(start + count, offers.size()); n++) {
            String listingId = String.valueOf(1000 + n);
            String assetId = String.valueOf(5000 + n);
            listingInfo.put(listingId, map("listingid", listingId,
                    "asset", map("appid", appid, "contextid", CONTEXT_ID, "id", assetId)));
            assets.put(assetId, map("icon_url", item.icon,
                    "name", item.name.replaceFirst(" \\(.*\\)$", ""),
                    "market_name", item.name,
                    "descriptions", item.descriptions));
            html.append(String.format("<div class=\"market_listing_row market_recent_listing_row\" id=\"listing_%s\">"
                            + "<span class=\"playerAvatar %s\"><img src=\"%s/avatars/%s.jpg\"></span>"
                            + "<img class=\"market_listing_item_img\" src=\"%s\" style=\"border-color: #%s;\">"
                            + "<span class=\"market_listing_price market_listing_price_with_fee\">%s</span>"
                            + "<span class=\"market_listing_item_name\">%s</span></div>",
                    listingId, offers.get(n).status, url(), listingId, image(item), item.color,
                    price(offers.get(n).price, query.get("currency")), escape(item.name)));
        }
        Map<String, Object> json = page(start, count, offers.size(), html);
        // Like Steam, a page without listings gives empty arrays here rather than objects.
        json.put("listinginfo", listingInfo.isEmpty() ? new ArrayList<>() : listingInfo);
        json.put("assets", listingInfo.isEmpty() ? new ArrayList<>()
                : map(String.valueOf(appid), map(CONTEXT_ID, assets)));
        return json;
    }

    private Map<String, Object> page(int start, int count, int total, StringBuilder html) {
        return map("success", true, "start", start, "pagesize", count, "total_count", total, "results_html", html.toString());
    }

    private String image(Item item) {
        return url() + "/economy/image/" + item.icon;
    }

    private String price(int cents, String currencyCode) {
        Currency currency = data.currencies.get(currencyCode);
        return String.format(Locale.US, "%s%.2f", currency.symbol, cents * currency.rate / 100);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
