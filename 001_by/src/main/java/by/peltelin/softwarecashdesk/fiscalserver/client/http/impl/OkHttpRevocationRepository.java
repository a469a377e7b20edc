/*
 * Downloads a certificate revocation list with an HTTP GET through a shared OkHttpClient. The
 * reply is turned into the project's HttpResponse, holding the status code, message, full body
 * bytes and a copy of the headers.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.http.RevocationHttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpHeaders;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Реализация интерфейса {@link RevocationHttpRepository} на типичном
 * HTTP клиенте {@link OkHttpClient}.
 */
public class OkHttpRevocationRepository implements RevocationHttpRepository {

    private final OkHttpClient httpClient;
    private final FiscalClientConfig config;

    public OkHttpRevocationRepository(OkHttpClient httpClient,
                                      FiscalClientConfig config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    /**
     * The location is used as the complete URL. A malformed or non-HTTP value makes the builder
     * throw IllegalArgumentException.
     */
    @Override
    public HttpResponse loadCrl(String location) throws IOException {

        Request request = new Request.Builder()
                .url(location)
                .get()
                .build();

        return getHttpResponse(httpClient.newCall(request));
    }

    private HttpResponse getHttpResponse(Call call) throws IOException {
        // Runs synchronously on the calling thread. Statuses such as 404 come back in the result
        // rather than as exceptions, so callers must check the code.
        Response response = call.execute();
        // The body is read fully into memory and then closed by try-with-resources, while finally
        // closes the response, releasing the connection on success or failure.
        try (ResponseBody body = response.body()) {
            return new HttpResponse(response.code(), response.message(), body.bytes(),
                    toHttpHeaders(response.headers()));
        } finally {
            response.close();
        }
    }

    private HttpHeaders toHttpHeaders(Headers headers) {
        HttpHeaders.Builder builder = new HttpHeaders.Builder();
        // The index-based copy keeps repeated header names as separate entries in their original
        // order.
        for (int i = 0, len = headers.size(); i < len; i++) {
            String name = headers.name(i);
            builder.add(name, headers.value(i));
        }
        return builder.build();
    }
}
