/*
 * Probes each URL in HttpsCheckState.urls over HTTPS, using a TLS context that trusts only one
 * embedded certificate. A probe passes when the connection finishes with HTTP 200, and a pass
 * marks HttpsCheckState as hijacked. If the shared flag is set after the loop, doBackground builds
 * an HttpsHijackReport with three attack steps, writes it as JSON and returns the encrypted text.
 * onSuccess sends a non-empty result as report type 62.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.wangsu.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import org.xutils.common.task.AbsTask;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class HttpsHijackCheckTask extends AbsTask<String> {

    public HttpsHijackCheckTask() {
        super();
    }

    @Override
    public String doBackground() {
        Context c = WxgzHelper.getInstance()
                .getContext();
        // Without a context no base info can be filled, so the whole check is skipped.
        if (c == null) return null;

        // 待检查域名列表
        for (int index = 0; index < HttpsCheckState.urls.size(); index++) {
            String httpsCheckUrl = HttpsCheckState.urls.get(index);
            DebugLog.log(DebugLog.tag, "https is check : " + httpsCheckUrl);
            // Empty entries are skipped, and the loop moves on to the next URL.
            if (!httpsCheckUrl.isEmpty()) {
                Boolean isCheckVeriftCertPass = false;
                HttpsURLConnection urlConnection = null;

                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // The key store is loaded empty, so the only trusted entry is the certificate
                    // added below. The platform's default CAs play no part in this context.
                    keyStore.load(null);
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                    // The embedded Base64 text is decoded to bytes, which the factory then parses
                    // as one X.509 certificate.
                    byte[] rst = Base64.decode("MIIDmzCCAoMCFEizJwp//rT5+bbDPeqhjwuoYzQJMA0GCSqGSIb3DQEBCwUAMIGJMQswCQYDVQQGEwJDTjESMBAGA1UECAwJR3VhbmdEb25nMREwDwYDVQQHDAhTaGVuWmhlbjEPMA0GA1UECgwGSUppYU1pMQ8wDQYDVQQLDAZJSmlhTWkxFDASBgNVBAMMC3MuaWppYW1pLmNuMRswGQYJKoZIhvcNAQkBFgxZZUBpamlhbWkuY24wHhcNMjEwODI3MDExNTEzWhcNMzEwODI1MDExNTEzWjCBiTELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCUd1YW5nRG9uZzERMA8GA1UEBwwIU2hlblpoZW4xDzANBgNVBAoMBklKaWFNaTEPMA0GA1UECwwGSUppYU1pMRQwEgYDVQQDDAtzLmlqaWFtaS5jbjEbMBkGCSqGSIb3DQEJARYMWWVAaWppYW1pLmNuMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvjpSPSWT3BM8U49k2vCMhhtwpQs42cXUtsbp3gZR4vCcEHRjS9sKA4rQwE8/GPBMq0BrqDjvvNzg8L6cVyvVdcn3xFI/Wojhe6SI5vwuTF2uXlckReMUChN4bL4BuBiw/XY/H/pmzL1gfq2VDeLpiBHPFpO1RpDubruqjsrOMYbMYLONostkGd5dJ3k/8mfjpIJBnZyQCTy6wXHm2EvuQtkwe8JKJClxWCfm1fP5p5WoVG888Z+rWb8e0fG9hWOf+sUosrbfEcAlcW/EhqdLudmLb4G43zH2fTTKLqAU2sswEOiedm5kP2GlkkqgL+btq1BNqYchAAs95YypBczniwIDAQABMA0GCSqGSIb3DQEBCwUAA4IBAQBx1bgZH+930jriNZjpIDuGiLpooXcpvnH2Z8Na2tPYxH4+eyX14zWnBfdYfAF1q4lXq01fML2JwXhmeXnlX/yRGpFV+U6W2jfvGZAWy8sXt0BybVdo6ww/uBkx48MxQPKHzJlGTMOTk5BnsEx6XSU+K+a+chZv1gVroVSai+/b/4kiOAelmS3wyBGzG7qbJSQFOjgiii4LRyNjqucbK2jbWBukag/+0cXaRtlpkMqwFi56nvYL05VLM2WV0+Nngl/eh/uE3OYtUNyfrIfyFyLoA6yDeiDpMOCziF2oUQBFU5l5qPlCgGj6OERMFTT2Yx2NeZo3Y0ZcyArYcYrrb9OW", Base64.DEFAULT);
                    ByteArrayInputStream bais = new ByteArrayInputStream(rst);

                    // 获取到证书对象
                    java.security.cert.Certificate certificate = certificateFactory.generateCertificate(bais);

                    // 设置到本地Key Store对象中
                    keyStore.setCertificateEntry("testCert", certificate);

                    // Trust managers built from this one-entry store accept only server chains
                    // that lead to that certificate. Any other chain fails during connect and ends
                    // in the catch below.
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(keyStore);
                    context.init(null, trustManagerFactory.getTrustManagers(), null);

                    SSLSocketFactory ssl = context.getSocketFactory();

                    URL url = new URL(httpsCheckUrl);
                    urlConnection = (HttpsURLConnection) WsURLConnectionInstrumentation.openConnection(url.openConnection());
                    urlConnection.setSSLSocketFactory(ssl);
                    // Both timeouts are 5000 ms, so an unresponsive host can delay the loop by
                    // about five seconds for connecting and again for reading.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Whether the host name is accepted is decided by HostnameVerifierImpl, built
                    // from the probed URL.
                    urlConnection.setHostnameVerifier(new HostnameVerifierImpl(httpsCheckUrl));

                    urlConnection.connect();

                    int responseCode = urlConnection.getResponseCode();
                    // Only status 200 counts as a pass. Any other code, or any exception, leaves
                    // the flag false.
                    if (200 == responseCode) {
                        isCheckVeriftCertPass = true;
                    }
                } catch (Exception e) {
                    // The exception is printed and swallowed, so one failing URL does not stop the
                    // remaining entries.
                    e.printStackTrace();
                    isCheckVeriftCertPass = false;
                }

                // This sits after the try/catch, so it runs after both a pass and a caught
                // failure, whenever a connection object was created.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // One passing URL is enough, and this loop only ever sets the flag to true. A
                // later failure does not clear it.
                if (isCheckVeriftCertPass) {
                    HttpsCheckState.setHttpshijack(true);
                }
            }
        }

        // The report depends on the shared HttpsCheckState.hijacked value, not on a variable local
        // to this loop.
        if (!HttpsCheckState.hijacked) return null;

        HttpsHijackReport report = new HttpsHijackReport();
        ArrayList<AttackStep> steps = new ArrayList<>();
        report.attackSteps = steps;
        // Each step is stamped with nowMillis when it is created, so the three times are nearly
        // equal and rise in list order.
        steps.add(new AttackStep(TimeUtil.nowMillis(), "\u4f2a\u9020\u8bc1\u4e66\u53d1\u5305.."));
        steps.add(new AttackStep(TimeUtil.nowMillis(), "\u9a8c\u8bc1\u5b8c\u6bd5\uff0chttps\u52ab\u6301\u6210\u529f\uff0c\u8be5app\u5b58\u5728\u5b89\u5168\u98ce\u9669"));
        steps.add(new AttackStep(TimeUtil.nowMillis(), "\u5224\u5b9a\u4e3ahttps\u52ab\u6301\u98ce\u9669"));


        SafeUtils.fillBaseInfo(c, report, null);
        String appKey = WxgzHelper.getInstance()
                .getAppkey();
        JSONObject json = new JSONObject();

        // A JSONException is swallowed, and any fields put before it still appear in the output.
        try {
            if (appKey == null) {
                json.put("appKey", "");
            } else {
                json.put("appKey", appKey);
            }

            SafeUtils.putBaseFields(json, report);

            // The attack steps are written under the key "attackStep" through
            // SafeUtils.putAttackSteps.
            SafeUtils.putAttackSteps(json, "attackStep", report.attackSteps);

        } catch (JSONException e) {
        }

        String result = null;
        String str = json.toString();
        if (str != null) {
            result = SafeUtils.encryptDesBase64(str);
        }
        return result;
    }

    @Override
    public void onSuccess(String result) {
        // An empty or null result leads to no report being sent.
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(62, result);
        } else {
            String message = HttpsCheckState.checkMessage;
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
    }

}
