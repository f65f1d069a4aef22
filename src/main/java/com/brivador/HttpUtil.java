package com.brivador;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {

    public static byte[] requestWithRetry(String url_address, int post, Map<String, String> headerMap, byte[] out, int retryCount, int retryLimit, int timeOut) {
        byte[] response = null;
        try {
            URL url = new URL(url_address);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(post > 0);
            con.setUseCaches(false);
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);

            if (post > 0) {
                con.setRequestMethod("POST");
                if (post == 1) {
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; text/html; charset=utf-8");
                } else if (post == 3) {
                    con.setRequestProperty("Content-Type", "application/json");
                } else {
                    if (headerMap != null) {
                        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                            con.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    } else {
                        con.setRequestProperty("Content-Type", "application/octet-stream");
                    }
                }

                if (out != null && out.length > 0) {
                    con.setRequestProperty("Content-Length", String.valueOf(out.length));
                }
                DataOutputStream dataout = new DataOutputStream(con.getOutputStream());
                if (out != null && out.length > 0) {
                    dataout.write(out, 0, out.length);
                }
                dataout.flush();
                dataout.close();
            } else {
                con.setRequestMethod("GET");
                if (headerMap != null) {
                    for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                        con.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }

            ByteArrayOutputStream bytearrayout = new ByteArrayOutputStream();
            DataInputStream datain = new DataInputStream(con.getInputStream());

            int readNum = 0;
            bytearrayout.reset();
            byte[] buffer = new byte[10240];
            while ((readNum = datain.read(buffer)) > 0) {
                bytearrayout.write(buffer, 0, readNum);
            }
            response = bytearrayout.toByteArray();
            datain.close();
            con.disconnect();

        } catch (Exception e) {
            Log.e("HttpUtilV2", "" + e.getMessage());
            retryCount++;
            if (retryCount < retryLimit) {
                return requestWithRetry(url_address, post, headerMap, out, retryCount, retryLimit, timeOut);
            }
        }
        return response;
    }

    /**
     * @param url_address 请求地址
     * @param post        请求类型，0:GET, 1:POST, 2:POST octet-stream 3 json
     * @param out         发送内容
     * @param retryLimit  重试次数
     * @param timeOut     超时时间
     */
    public static byte[] request(String url_address, int post, byte[] out, int retryLimit, int timeOut) {
        return requestWithRetry(url_address, post, null, out, 0, retryLimit, timeOut);
    }

}
