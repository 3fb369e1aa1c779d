/*
 * Replacement for the search-suggestion service (clients1.google.com/complete/search), which
 * cannot be had here: it answers the words of its word list that start with the query, in the
 * toolbar XML the browser parses.
 */
package com.pelnovio.replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class Suggestions {
    public final List<String> words;

    public Suggestions(List<String> words) {
        this.words = words;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = Backend.parse(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        int count = 0;
        for (String word : words) {
            if (!query.isEmpty() && word.toLowerCase(Locale.ROOT).startsWith(query) && count++ < 10) {
                xml.append("<CompleteSuggestion><suggestion data=\"").append(word.replace("&", "&amp;").replace("\"", "&quot;")).append("\"/></CompleteSuggestion>");
            }
        }
        Backend.send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</toplevel>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
