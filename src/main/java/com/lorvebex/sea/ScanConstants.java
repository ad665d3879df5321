/*
 * Holds scan settings shared through static fields: a fixed prefix, a mutable enabled switch, the
 * rom event path, and a fixed table of 32-character hex hash strings. toHex encodes a byte array
 * as lowercase hex.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanConstants {

    public static final String prefix = "p4";
    /**
     * The only non-final field; it stays false until other code sets it.
     */
    public static boolean enabled = false;
    public static final String romCheckPath = "/publicLog/rom";
    public static final String[] knownHashes = {
            "4fa500f1320ec92099a49c50144cafaf",
            "b7924ec469934037e73c07d7fc48880d",
            "1e9f5bae654bd8a48a39031c812e8454",
            "972b3f40406a843c71ecbe455e2b8b0c",
            "e300fbaaebb410dc26ca64b24d440e48",
            "3878a47f987fe5f65ac88d75a7fd97d9",
            "3346f71685476041b290325648fb3d05",
            "d9cd4a30a79b385e755cfc35198d65ee",
            "33c99a4792c291d30394593fd2f2c630",
            "5f8feabf5f2aa897e814d6a92add313f",
            "ab0c4f74d4a3398ab45fc4e162cbb0fc",
            "3d51d1b885ed8d089b648dfa4235878d",
            "7ff79a7ad739da7573c509f67ad31686",
            "18e061576faea7d7bec459acdb2fbd31",
            "9c0e3858fc14f31f614ca1bd6de40e49",
            "77c728147a9a968b64f99f1154eb4577",
            "5dc7ce8c65d118475c1b6e6bfc476898",
            "3657a3ea4dce2503a7802a7d8c8c5dbc",
            "8053d15f8dfe4f1e41846875f006e550",
            "ed6fd3b54f12634e50c5a7fe11b7ce3c",
            "ff09025f11d2d828ec208d17a3f6646a",
            "8184ff37b046f2829ae0e115d0c0a83b",
            "3f9699cc0a5380fdc885f0a37c19383c",
            "4cc46039e625f6fac93ea8bee7e5d5db",
    };
    /**
     * Null or empty input returns null rather than an empty string. Otherwise each byte becomes
     * exactly two lowercase hex digits, for example {0x0A, (byte) 0xF3} gives "0af3".
     */
    public static String toHex(byte[] data){
        StringBuilder sb = new StringBuilder("");
        if(data ==null||data.length<=0){
            return null;
        }
        for(int i=0;i<data.length;i++){
            // The mask turns a negative byte into 0..255, so (byte) 0xF3 gives 243, which is "f3"
            // rather than a sign-extended "fffffff3".
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 give one digit and are padded, so 0x0A becomes "0a".
            if(hv.length()<2){
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }
}
