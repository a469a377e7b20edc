/*
 * Sends fiscal-server HTTP calls through a shared OkHttpClient and turns each reply into the
 * project's HttpResponse. Document submission, event sending and time sync each POST a JSON byte
 * body to their own address, read from the config. getTicket issues a GET to a location given by
 * the caller, and execute builds an arbitrary request against the configured custom base address.
 * Every path ends in getHttpResponse, which runs the call synchronously, reads the whole body into
 * memory and copies the headers.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.config.FiscalServerConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpHeaders;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Реализация интерфейса {@link HttpRepository} на типичном
 * HTTP клиенте {@link OkHttpClient}.
 */
public class OkHttpRepository implements HttpRepository {

    /**
     * Shared by all methods. Nothing is queued asynchronously, so each request runs on the calling
     * thread.
     */
    private final OkHttpClient httpClient;
    /**
     * Addresses are fetched from the config on each request rather than stored in this object.
     */
    private final FiscalServerConfigInterface config;

    public OkHttpRepository(OkHttpClient httpClient,
                            FiscalServerConfigInterface config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    @Override
    public HttpResponse submitDocument(byte[] body) throws IOException {

        Request request = new Request.Builder()
                .url(config.getCashDocUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();

        return getHttpResponse(httpClient.newCall(request));
    }

    /**
     * The location is used as a complete URL. OkHttp's builder rejects a malformed or non-HTTP one
     * with IllegalArgumentException before any network work starts.
     */
    @Override
    public HttpResponse getTicket(String location) throws IOException {

        Request request = new Request.Builder()
                .url(location)
                .get()
                .build();

        return getHttpResponse(httpClient.newCall(request));
    }

    @Override
    public HttpResponse sendEvent(byte[] body) throws IOException {

        Request request = new Request.Builder()
                .url(config.getEventsUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();

        return getHttpResponse(httpClient.newCall(request));
    }

    @Override
    public HttpResponse execute(HttpRequest httpRequest) throws IOException {

        String customUrl = buildCustomUrl(httpRequest);

        Request.Builder builder = new Request.Builder();

        HttpRequestBody httpBody = httpRequest.body();
        // Without a body the method is set with no request body.
        if (httpBody != null) {
            // The content type comes from the request body itself, unlike the fixed JSON type used
            // by the other methods.
            builder.method(httpRequest.method(),
                    RequestBody.create(MediaType.parse(httpRequest.body().getContentType()),
                            httpRequest.body().getContent()));
        } else {
            builder.method(httpRequest.method(), null);
        }

        // headers(...) replaces all builder headers with the converted set. Because the conversion
        // uses add, repeated header names stay as separate entries.
        Request request = builder
                .url(customUrl)
                .headers(fromHttpHeaders(httpRequest.headers()))
                .build();

        return getHttpResponse(httpClient.newCall(request));
    }

    @Override
    public HttpResponse synchronizeTime(byte[] body) throws IOException {

        Request request = new Request.Builder()
                .url(config.getTimeSyncUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();

        return getHttpResponse(httpClient.newCall(request));
    }

    // Путь запроса добавляется к базовому адресу без ведущего "/"
    private String buildCustomUrl(HttpRequest httpRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append(config.getCustomUrl());

        // With base "B/" and path "/x" the result is "B/x", and a path "x" gives the same result.
        // No slash is inserted, so a base without a trailing slash is joined directly to the path.
        if (httpRequest.url().startsWith("/")) {
            sb.append(httpRequest.url().substring(1));
        } else {
            sb.append(httpRequest.url());
        }
        return sb.toString();
    }

    private HttpResponse getHttpResponse(Call call) throws IOException {
        // Blocks until the response headers arrive and throws IOException on connection failure.
        // HTTP error statuses such as 404 are not exceptions; they are returned inside the
        // HttpResponse.
        Response response = call.execute();
        // bytes() loads the whole body into memory. Try-with-resources closes the body and finally
        // closes the response, so the connection is released even when reading fails.
        try (ResponseBody body = response.body()) {
            return new HttpResponse(response.code(), response.message(), body.bytes(),
                    toHttpHeaders(response.headers()));
        } finally {
            response.close();
        }
    }

    private HttpHeaders toHttpHeaders(Headers headers) {
        HttpHeaders.Builder builder = new HttpHeaders.Builder();
        // Walks the headers by index, so repeated names such as two Set-Cookie lines are all
        // copied, in order, rather than merged.
        for (int i = 0, len = headers.size(); i < len; i++) {
            String name = headers.name(i);
            builder.add(name, headers.value(i));
        }
        return builder.build();
    }

    /**
     * The reverse mapping for outgoing requests, using the same index walk and add so that
     * duplicate names survive.
     */
    private Headers fromHttpHeaders(HttpHeaders httpHeaders) {
        Headers.Builder builder = new Headers.Builder();
        for (int i = 0, len = httpHeaders.size(); i < len; i++) {
            String name = httpHeaders.name(i);
            builder.add(name, httpHeaders.value(i));
        }
        return builder.build();
    }
}
