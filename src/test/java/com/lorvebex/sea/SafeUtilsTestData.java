package com.lorvebex.sea;

/** An encrypted report body, as the SDK stores it in its offline queue. */
final class SafeUtilsTestData {
    private SafeUtilsTestData() {
    }

    static String encrypted(int n) {
        return SafeUtils.encryptDesBase64("{\"appKey\":\"ajy-news-key\",\"n\":\"" + n + "\"}");
    }
}
