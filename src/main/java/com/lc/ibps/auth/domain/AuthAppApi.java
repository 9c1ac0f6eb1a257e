/*
 * Fetches a Swagger-style JSON document over HTTP and stores each path and HTTP method found under
 * its "paths" object as a row in IBPS_AUTH_APP_API. The response is parsed and closed before any
 * database write.
 */
package com.lc.ibps.auth.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuthAppApi {
    /**
     * Path and method are bound twice, once for the insert and once for the NOT EXISTS check, so
     * re-importing an existing pair adds no row.
     */
    private static final String INSERT_SQL = "INSERT INTO IBPS_AUTH_APP_API (PATH, METHOD, SUMMARY) SELECT ?, ?, ? FROM DUAL"
            + " WHERE NOT EXISTS (SELECT 1 FROM IBPS_AUTH_APP_API WHERE PATH = ? AND METHOD = ?)";

    private final JdbcTemplate jdbcTemplate;

    public AuthAppApi(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void importApi(String url, String mode, Header... headers) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeaders(headers);
        JsonNode paths;
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(get)) {
            // Any status other than 200, such as a 401, aborts the import before anything is
            // written.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(url + " answered " + response.getStatusLine());
            }
            paths = new ObjectMapper().readTree(response.getEntity().getContent()).path("paths");
        }
        paths.fields().forEachRemaining(path -> path.getValue().fields().forEachRemaining(operation -> {
            // Only object values count as operations, so a "parameters" array beside "delete" is
            // skipped. The method key is upper-cased, so "delete" becomes DELETE, and a missing
            // summary is stored as NULL.
            if (operation.getValue().isObject()) {
                String method = operation.getKey().toUpperCase();
                jdbcTemplate.update(INSERT_SQL, path.getKey(), method, operation.getValue().path("summary").asText(null), path.getKey(), method);
            }
        }));
    }
}
