/*
 * Keeps revocation data current by downloading a CRL configuration and then each CRL it lists,
 * storing the parsed lists in CrlStorage and reporting progress to subscribers. start() posts a
 * Runnable on a main-looper Handler after 3 seconds. Each run starts a CrlAsyncTask on the thread
 * pool and reposts itself 3 hours later, and any failure reschedules to 10 minutes. Progress is
 * packed into an Intent, which sendBroadcast unpacks in-process into NotifyParams. A
 * NotifyAsyncTask then turns these into RevocationEvents delivered to subscribers under the
 * service lock.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.softwarecashdesk.config.AppConfigInterface;
import by.peltelin.softwarecashdesk.config.CrlConfig;
import by.peltelin.softwarecashdesk.config.CrlConfigParser;
import by.peltelin.softwarecashdesk.config.RevocationServerConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.StartDownloadCrlEvent;
import by.peltelin.softwarecashdesk.util.X509Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DefaultRevocationService implements RevocationService {

    /**
     * The action and extra keys only carry events from the notifyOn methods to sendBroadcast,
     * which ignores intents with any other action.
     */
    public static final String ACTION_CRL_EVENT = "by.peltelin.softwarecashdesk.fiscalserver.client.impl.action.crl.event";

    public static final String MESSAGE_LABEL = "extra.label";
    public static final String MESSAGE_RESULT = "extra.result";
    public static final String MESSAGE_EXTRA = "extra.bundle";
    public static final String MESSAGE_CRL_NUMBER = "extra.crl.number";
    public static final String MESSAGE_CRL_THIS_UPDATE = "extra.crl.thisUpdate";
    public static final String MESSAGE_CRL_NEXT_UPDATE = "extra.crl.nextUpdate";

    /**
     * sendNotification maps 1 to a start event, 2 to a success event and 3 to an error event.
     */
    public static final int MESSAGE_R_START = 1;
    public static final int MESSAGE_R_OK = 2;
    public static final int MESSAGE_R_FAIL = 3;

    /**
     * 3 s before the first run, 3 h between runs, a 5 s pause after each failed CRL, and 10 min
     * before the retry run after any error.
     */
    public static final long FIRST_DELAY_MILLIS = 3 * 1000L; // 3 секунды
    private static final long NEXT_DELAY_MILLIS = 3 * 60 * 60 * 1000L; // 3 часа
    private static final long ERR_SLEEP_MILLIS = 5 * 1000L; // 5 секунд
    private static final long ERR_DELAY_MILLIS = 10 * 60 * 1000L; // 10 минут
    private static final int BUFFER_SIZE = 16384;

    private final Context context;
    private final AppConfigInterface appConfig;
    /**
     * Bound to the main looper, so the scheduled Runnable runs on the main thread, while the
     * network work runs in CrlAsyncTask.
     */
    private final Handler handler;
    /**
     * Guarded by the instance lock, because subscribe, unsubscribe and notifySubscribers are all
     * synchronized.
     */
    private final List<RevocationSubscriber> subscribers = new ArrayList<>();

    /**
     * Null until the first configuration download succeeds. A failed download leaves the previous
     * value, so later runs keep using the last good configuration.
     */
    private  RevocationServerConfigInterface crlConfig;

    public DefaultRevocationService(AppConfigInterface config, Context context) {
        this.context = context;
        this.appConfig = config;
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public synchronized void start() {
        startCrlService(FIRST_DELAY_MILLIS);
    }

    @Override
    public synchronized void stop() {
        stopCrlService();
    }

    /**
     * The Runnable currently scheduled, and the only one stopCrlService can cancel.
     */
    private Runnable runner;

    private void startCrlService(long delay) {

        // The finally block reposts the same Runnable even if doCrlTask throws. doCrlTask only
        // starts a task, so the 3-hour period counts from the start of one run, not its end.
        runner = new Runnable() {
            @Override
            public void run() {
                try {
                    doCrlTask();
                } finally {
                    handler.postDelayed(this, NEXT_DELAY_MILLIS);
                }
            }
        };
        handler.postDelayed(runner, delay);
    }

    private void stopCrlService() {
        if (runner != null) {
            handler.removeCallbacks(runner);
        }
    }

    /**
     * Called from the background task. It removes the current runner's pending 3-hour post and
     * schedules a new runner for 10 minutes, which then repeats every 3 hours again.
     */
    private void restartCrlServiceOnError() {
        stopCrlService();
        startCrlService(ERR_DELAY_MILLIS);
    }

    private Context getApplicationContext() {

        return context;
    }

    private void notifyOnStart(String label) {
        Intent intent = new Intent(ACTION_CRL_EVENT);
        intent.putExtra(MESSAGE_LABEL, label);
        intent.putExtra(MESSAGE_RESULT, MESSAGE_R_START);
        sendBroadcast(intent);
    }

    /**
     * CRL fields are added only for a non-null CRL. The configuration success passes null, which
     * later turns it into a DownloadConfigSuccededEvent.
     */
    private void notifyOnSuccess(String label, X509CRL crl) {
        Intent intent = new Intent(ACTION_CRL_EVENT);
        intent.putExtra(MESSAGE_LABEL, label);
        intent.putExtra(MESSAGE_RESULT, MESSAGE_R_OK);

        if (crl != null) {
            X509Utilities.CRLInfo prop = X509Utilities.readCrlProperties(crl);

            intent.putExtra(MESSAGE_CRL_NUMBER, prop.getCrlNumberLong());
            intent.putExtra(MESSAGE_CRL_THIS_UPDATE, prop.thisUpdate.getTime());
            intent.putExtra(MESSAGE_CRL_NEXT_UPDATE, prop.nextUpdate.getTime());
        }
        sendBroadcast(intent);
    }

    private void notifyOnError(String label, Exception e) {
        Intent intent = new Intent(ACTION_CRL_EVENT);
        intent.putExtra(MESSAGE_LABEL, label);
        intent.putExtra(MESSAGE_RESULT, MESSAGE_R_FAIL);
        Bundle extras = new Bundle();
        // The exception travels through the Bundle as a Serializable and is read back by
        // sendBroadcast in the same process.
        extras.putSerializable(MESSAGE_EXTRA, e);
        intent.putExtras(extras);
        sendBroadcast(intent);
    }

    @Override
    public synchronized void subscribe(RevocationSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    @Override
    public synchronized void unsubscribe(RevocationSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    //
    // NOTIFICATION
    //

    private void sendBroadcast(Intent intent) {
        // This is not an Android broadcast: the intent is unpacked here and handed to a
        // NotifyAsyncTask.
        String action = intent.getAction();

        if (ACTION_CRL_EVENT.equals(action)) {
            String label = intent.getStringExtra(MESSAGE_LABEL);
            // Missing values fall back to defaults: the result to success, the CRL number to 0,
            // and the update times to -1 ms.
            int result = intent.getIntExtra(MESSAGE_RESULT, MESSAGE_R_OK);
            long crlNumber = intent.getLongExtra(MESSAGE_CRL_NUMBER, 0);
            Date crlThisUpdate = new Date();
            crlThisUpdate.setTime(intent.getLongExtra(MESSAGE_CRL_THIS_UPDATE, -1));
            Date crlNextUpdate = new Date();
            crlNextUpdate.setTime(intent.getLongExtra(MESSAGE_CRL_NEXT_UPDATE, -1));
            Exception e = null;

            if (result == MESSAGE_R_FAIL) {
                Bundle xtra = intent.getExtras();

                if (xtra != null) {
                    Serializable serializable = xtra.getSerializable(MESSAGE_EXTRA);

                    if (serializable != null) {
                        e = (Exception) serializable;
                    }
                }
            }
            X509Utilities.CRLInfo crlInfo = null;

            // A CRL number of 0 means there is no CRL info. For example, the configuration success
            // carries no number, so crlInfo stays null. A CRL whose number reads as 0 is reported
            // the same way.
            if (result == MESSAGE_R_OK && crlNumber != 0L) {
                crlInfo = new X509Utilities.CRLInfo();
                crlInfo.crlNumber = BigInteger.valueOf(crlNumber);
                crlInfo.thisUpdate = crlThisUpdate;
                crlInfo.nextUpdate = crlNextUpdate;
            }
            NotifyParams p = new NotifyParams(label, result, crlInfo, e);
            NotifyAsyncTask asyncTask = new NotifyAsyncTask(p);
            // Each notification is its own task on the shared pool, so events can reach
            // subscribers in a different order than they were sent.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class NotifyAsyncTask extends AsyncTask<Void, Void, Void> {

        NotifyParams params;

        public NotifyAsyncTask(NotifyParams p) {
            this.params = p;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... v) {
            sendNotification(params.label, params.crlInfo, params.result, params.e);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }
    }

    //
    // CERTIFICATE REVOCATION LISTS
    //

    private class CrlAsyncTask extends AsyncTask<Void, Void, Void> {

        public CrlAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... v) {

            try {
                doOneTask();
            } catch (Exception e) {
                // ignored, the next run is already scheduled
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }
    }

    /**
     * Only starts the download task and returns, so the main-thread Runnable never waits on the
     * network.
     */
    private void doCrlTask() {
        CrlAsyncTask asyncTask = new CrlAsyncTask();
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class NotifyParams {
        String label;
        X509Utilities.CRLInfo crlInfo;
        int result;
        Exception e;

        public NotifyParams(String label, int result, X509Utilities.CRLInfo crlInfo, Exception e) {
            this.label = label;
            this.crlInfo = crlInfo;
            this.result = result;
            this.e = e;
        }

        @Override
        public String toString() {
            return "NotifyParams{" +
                    "crlInfo=" + crlInfo +
                    ", label='" + label + '\'' +
                    ", result=" + result +
                    ", e=" + e +
                    '}';
        }
    }

    /**
     * A result outside the three codes produces no event.
     */
    private void sendNotification(String label, X509Utilities.CRLInfo info, int result, Exception e) {
        RevocationEvent evt = null;

        switch (result) {
            case MESSAGE_R_START:
                evt = new StartDownloadCrlEvent(this, label);
                break;
            case MESSAGE_R_OK:
                if (info != null) {
                    evt = new DownloadCrlSuccededEvent(this, label, info.thisUpdate, info.getCrlNumberLong());
                } else {
                    evt = new DownloadConfigSuccededEvent(this, label);
                }
                break;
            case MESSAGE_R_FAIL:
                evt = new DownloadCrlErrorEvent(this, label, e);
                break;
        }

        if (evt != null) {
            notifySubscribers(evt);
        }
    }

    /**
     * Subscribers are called on a pool thread while this lock is held, so subscribe and
     * unsubscribe wait until delivery finishes.
     */
    private synchronized void notifySubscribers(RevocationEvent evt) {

        for (RevocationSubscriber s : subscribers) {
            s.onRevocationServiceEvent(evt);
        }
    }

    /**
     * Returns true on every path that returns. An exception from building the HTTP client escapes
     * to CrlAsyncTask and skips the error reschedule.
     */
    private boolean doOneTask() throws Exception {
        boolean wasError = false;
        DefaultHttpClient.Builder httpClientBuilder = new DefaultHttpClient.Builder();

        // CRL checking is off for these connections, which fetch the revocation lists themselves.
        // The timeouts are 20 s for connect and 30 s for read.
        OkHttpClient httpClient = httpClientBuilder
                .context(context)
                .cipherSuites("DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89")
                .connectTimeout(20)
                .readTimeout(30)
                .ignoreCrl()
                .build()
                .getHttpClient();

        try {
            // A configuration failure is only recorded, and the loop below still runs with the
            // previous configuration, if there is one.
            downloadCrlConfig(httpClient);
        } catch (IOException e) {
            wasError = true;
        }

        if (crlConfig != null) {
            CrlStorage crlStorage = new CrlStorage(getApplicationContext());

            for (CrlConfig cfg : crlConfig.getCrlConfigs()) {
                String url = cfg.getUrl();
                String label = cfg.getLabel();

                try {
                    notifyOnStart(label);
                    byte[] data = loadCrl(crlStorage, httpClient, url);

                    // An empty body is skipped, so no success or error event follows the start
                    // event.
                    if (data.length > 0) {
                        OpenSSLX509CRL crl = OpenSSLX509CRL.fromX509DerInputStream(new ByteArrayInputStream(data));
                        crlStorage.put(label, crl);
                        notifyOnSuccess(label, crl);
                    }
                }
                catch (Exception e) {
                    // One failing CRL does not stop the others. After the error event the thread
                    // sleeps 5 s before the next entry, and an interrupt during that sleep ends
                    // the loop.
                    wasError = true;
                    notifyOnError(label, e);
                    try {
                        Thread.sleep(ERR_SLEEP_MILLIS);
                    } catch (InterruptedException e1) {
                        break;
                    }
                }
            }
        }
        else {
            wasError = true;
        }

        // Any error, in the configuration or in any CRL, moves the next run to 10 minutes from
        // now.
        if (wasError) {
            restartCrlServiceOnError();
        }

        return true;
    }

    private void downloadCrlConfig(OkHttpClient httpClient) throws IOException {
        String label = "Конфигурация СОС";

        notifyOnStart(label);

        try {
            byte[] data = loadData(httpClient, appConfig.getFiscalServerConfig().getCrlConfigUrl());

            // A null or empty body counts as a failure, just like an HTTP error.
            if (data == null || data.length == 0) {
                throw new IOException("Данные конфигурации СОС не получены");
            }
            // The body is decoded as UTF-8 and parsed together with the cash document URL.
            // crlConfig is replaced only if parsing succeeds.
            crlConfig = new CrlConfigParser(new String(data, "UTF-8"), appConfig.getFiscalServerConfig().getCashDocUrl()).getRevocationServerConfig();
            notifyOnSuccess(label, null);
        } catch (Exception e) {
            notifyOnError(label, e);
            // The error event is sent before rethrowing, so subscribers see the failure even
            // though doOneTask only records it.
            throw new IOException(e);
        }
    }

    private byte[] loadCrl(CrlStorage crlStorage, OkHttpClient httpClient, String urlString) throws IOException {

        return loadData(httpClient, urlString);
    }

    private byte[] loadData(OkHttpClient httpClient, String urlString) throws IOException {
        Request request = new Request.Builder()
                .url(urlString)
                .build();
        // A blocking call, made on the CrlAsyncTask thread.
        Response response = httpClient.newCall(request).execute();
        checkSucceeded(response);
        InputStream is = response.body().byteStream();

        try {
            BufferedInputStream input = new BufferedInputStream(is);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[BUFFER_SIZE];
                int count;

                // Reads the whole body into memory in 16 KB chunks and returns it as one array.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();

                return output.toByteArray();
            }
            finally {
                input.close();
            }
        }
        finally {
            is.close();
        }
    }

    private void checkSucceeded(Response response) throws IOException {
        int code = response.code();

        // Only 200 is accepted, so with redirects off a 302, or a 204, also fails. For example, a
        // 404 with message "Not Found" becomes "Unexpected response [404] Not Found".
        if (code != 200) {
            throw new IOException("Unexpected response [" + code + "]" + (response.message() == null ? "" : " " + response.message()));
        }
    }
}
