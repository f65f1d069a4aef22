package com.brivador;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotUpdate {
    public int updateState = 0;
    public Map<String, String> assetMd5Map = new HashMap<>();
    public String serverBinVer;
    public String serverResVer;
    public long serverBinVerNum, serverResVerNum;
    public String serverUrl, serverUrlBackup;
    public String baseDir, updateDir, downDir, resDir;
    public ArrayList<FileEntry> fileList = new ArrayList<>();
    public int uploadIndex = 0;

    public class FileEntry {
        String category;
        String fileName;
        String subDir;
        String md5;
        String size;
        int retryCount;
    }

    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String joinPath(String f1, String f2, String f3) {
        if (!"".equals(f1)) {
            if (!f1.endsWith("/")) {
                f1 = f1 + "/";
            }
        }
        if ("".equals(f2)) {
            return f1 + f3;
        } else {
            return f1 + f2 + "/" + f3;
        }
    }

    public void init(Context context) {
        AppConfig.logDebug("HotCfg", "Entrance");
        try {
            AppConfig.getInstance(context);
            baseDir = AppConfig.getFilesDirPath();

            updateDir = baseDir + "update";
            FileUtils.makeDirs(updateDir);

            downDir = baseDir + "down";
            FileUtils.makeDirs(downDir);

            resDir = baseDir + "update_resource";

            uploadIndex = AppConfig.parseInt(AppConfig.loadConfig(context, "HOT_CFG_MIDX", ""));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAssetList(context);
                    checkUpdate(context);
                }
            }).start();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void reportProcessFail(Context context, String err) {
        AppConfig.logDebug("HotCfg", "processEndFail", err);
        updateState = 0;
        uploadReport(context, "upt_fail", err);
    }

    public void uploadReport(Context context, String typ, String detail) {
        AppConfig.logDebug("HotCfg", "upload", typ, detail);
        try {
            JSONObject data = new JSONObject().put("tag", typ).put("body", detail).put("idx", uploadIndex++);
            String params = data.toString();
            AppConfig.saveConfig(context, "HOT_CFG_MIDX", "" + uploadIndex);
            ReportManager.getInstance(context).report(51, 1, "uploadsg", params, AppUtil.getCommonParams());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isUpToDate(Context context, FileEntry fe) {
        String fpath = joinPath(updateDir, fe.subDir, fe.fileName);
        File f = new File(fpath);
        if (f.exists()) {
            String old_md5 = FileUtils.fileMd5(new File(fpath));
            if (old_md5.equals(fe.md5)) {
                return true;
            } else {
                AppConfig.logDebug("HotCfg", "checkfileInt fpath=" + fpath, "old_md5=" + old_md5, "new_md5=" + fe.md5);
            }
        } else {
            fpath = joinPath(downDir, fe.subDir, fe.fileName);
            if (new File(fpath).exists()) {
                AppConfig.logDebug("HotCfg", "checkfileInt fpath=" + fpath, "");
            } else {
                // 程序内读取
                String assetsPath = joinPath("", fe.subDir, fe.fileName);
                assetsPath = assetsPath.replace("\\", "/");
                if (assetMd5Map.containsKey(assetsPath) && assetMd5Map.get(assetsPath).equals(fe.md5)) {
                    return true;
                } else {
                    AppConfig.logDebug("HotCfg", "checkfileInt DIFF, assets_path=" + assetsPath, "old_md5=" + assetMd5Map.get(assetsPath), "new_md5=" + fe.md5);
                }
            }
        }
        return false;
    }

    public void loadAssetList(Context context) {
        AppConfig.logDebug("HotCfg", "loadFileListFromAssets");
        try {

            byte[] b = FileUtils.readAsset(context, "res/list.dat");
            String json = new String(b, "utf-8");
            JSONObject jo = new JSONObject(json);
            JSONArray ary = jo.getJSONArray("detail");
            FileEntry fe = new FileEntry();
            assetMd5Map.clear();
            for (int i = 0; i < ary.length(); ++i) {
                String line = ary.getString(i);
                String[] arr = line.split(",");
                if (arr.length >= 5) {
                    fe.category = arr[0];
                    fe.fileName = arr[1];
                    fe.subDir = arr[2];
                    fe.md5 = arr[3];
                    fe.size = arr[4];
                    String path = joinPath("", fe.subDir, fe.fileName);
                    assetMd5Map.put(path, fe.md5);
                }
            }
            AppConfig.logDebug("HotCfg", "loadFileListFromAssets size=" + assetMd5Map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDownloaded(Context context, FileEntry fe) {
        String fpath = joinPath(downDir, fe.subDir, fe.fileName);
        File f = new File(fpath);
        if (f.exists()) {
            String old_md5 = FileUtils.fileMd5(new File(fpath));
            if (old_md5.equals(fe.md5)) {
                return true;
            } else {
                AppConfig.logDebug("HotCfg", "checkfile fpath=" + fpath, "old_md5=" + old_md5, "new_md5=" + fe.md5);
            }
        } else {
            AppConfig.logDebug("HotCfg", "checkfile fpath not exists=" + fpath);
        }
        return false;
    }

    public String getBinVer(Context context) {
        String local_binv = "";
        try {
            String fpath = joinPath(updateDir, "", "bin_ver");
            if (!new File(fpath).exists()) {
                byte[] b = FileUtils.readAsset(context, "res/bin_ver");
                local_binv = new String(b, "utf-8");
            } else {
                byte[] bb = FileUtils.readFileBytes(fpath);
                local_binv = new String(bb, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfig.logDebug("HotCfg", "get_binv=" + local_binv);
        return local_binv;
    }

    public void downloadOne(Context context, FileEntry fe) {
        AppConfig.logDebug("HotCfg", "processOne", fe.subDir + "/" + fe.fileName);
        String url;
        if (fe.retryCount % 2 == 1) {
            url = joinPath(serverUrl, fe.subDir, fe.fileName);
        } else {
            url = joinPath(serverUrlBackup, fe.subDir, fe.fileName);
        }
        byte[] rsp = HttpUtil.request(url, 0, null, 3, 30000);
        if (rsp == null) {
            AppConfig.logDebug("HotCfg", "checkList http rsp null");
            uploadReport(context, "upt_fail", "dld_md5_fail_" + fe.fileName + "_" + fe.retryCount + "_" + url);
            return;
        }
        String rspMd5 = FileUtils.bytesMd5(rsp);
        if (rspMd5.equals(fe.md5)) {
            fe.retryCount = 200;

            FileUtils.writeFile(rsp, downDir + "/" + fe.subDir, fe.fileName);
        } else {
            uploadReport(context, "upt_fail", "dld_md5_fail_" + fe.fileName + "_" + fe.retryCount + "_" + url);
        }
    }

    public String getResVer(Context context) {
        String local_resv = "";
        try {
            String fpath = joinPath(updateDir, "", "res_ver");
            if (!new File(fpath).exists()) {
                byte[] b = FileUtils.readAsset(context, "res/res_ver");
                local_resv = new String(b, "utf-8");
            } else {
                byte[] bb = FileUtils.readFileBytes(fpath);
                local_resv = new String(bb, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfig.logDebug("HotCfg", "get_resv=" + local_resv);
        return local_resv;
    }

    public void checkUpdate(Context context) {
        AppConfig.logDebug("HotCfg", "chkUpdate");
        try {
            String url = ChannelConfig.secretA + "/m/f/chk.jsp";
            Map<String, String> param = new HashMap<>();
            ReportParams.refresh(context);
            String params = ReportParams.toQueryString(context);
            String old_mani_ver = AppConfig.loadConfig(context, "MANIFEST_VER", "");
            long mani_ver = AppConfig.parseLong(old_mani_ver);
            param.put("mani_ver_local", old_mani_ver);
            String local_binv = getBinVer(context);
            param.put("binv", local_binv);
            String local_resv = getResVer(context);
            param.put("appv", local_resv);
            String upt_run_ver = AppConfig.loadConfig(context, "UPT_RUN_VER", "");
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(val, "utf-8"));
                sb.append("&");
            }
            String params2 = sb.toString() + params;

            byte[] rsp = HttpUtil.request(url, 2, AppConfig.xorBytes(params2.getBytes("utf-8")), 3, 30000);
            if (rsp == null) {
                AppConfig.logDebug("HotCfg", "chkUpdate http rsp null");
                finishUpdate(context);
                return;
            }
            rsp = AppConfig.xorBytes(rsp);
            String rspJson = new String(rsp, "utf-8");
            JSONObject jo = new JSONObject(rspJson);
            if (!jo.has("update_by_manifest")) {
                AppConfig.logDebug("HotCfg", "chkUpdate serv resv less then local,ignore");
                finishUpdate(context);
                return;
            }
            JSONObject server_manifest = jo.getJSONObject("update_by_manifest");
            serverBinVer = server_manifest.optString("binv");
            serverResVer = server_manifest.optString("resv");
            serverUrl = server_manifest.optString("url");
            serverUrlBackup = server_manifest.optString("urlb");
            if (AppConfig.isEmpty(serverUrlBackup)) {
                serverUrlBackup = serverUrl;
            }
            serverBinVerNum = AppConfig.parseLong(serverBinVer);
            serverResVerNum = AppConfig.parseLong(serverResVer);
            if (AppConfig.isEmpty(serverUrl)) {
                AppConfig.logDebug("HotCfg", "chkUpdate url empty");
                finishUpdate(context);
                return;
            }
            if (!upt_run_ver.equals(serverResVer)) {
                AppConfig.logDebug("HotCfg", "chkUpdate need remove down dir," + downDir);
                AppConfig.deleteRecursive(new File(downDir));
                FileUtils.makeDirs(downDir);
            }
            if (serverResVerNum <= mani_ver) {
                AppConfig.logDebug("HotCfg", "serv resv less then local,ignore");
                finishUpdate(context);
                return;
            }
            long binv = AppConfig.parseLong(local_binv);
            if (serverBinVerNum <= binv) {
                AppConfig.logDebug("HotCfg", "serv bin_ver less then local,ignore", serverBinVer, local_binv);
                finishUpdate(context);
                return;
            }
            AppConfig.saveConfig(context, "UPT_RUN_VER", serverResVer);
            updateState = 1;
            fetchFileList(context);
        } catch (Exception e) {
            e.printStackTrace();
            finishUpdate(context);
        }
    }

    public void fetchFileList(Context context) {
        AppConfig.logDebug("HotCfg", "checkList");
        try {
            String url = serverUrl + "list.dat";
            byte[] rsp = HttpUtil.request(url, 0, null, 3, 30000);
            if (rsp == null) {
                AppConfig.logDebug("HotCfg", "checkList http rsp null");
                finishUpdate(context);
                return;
            }
            String json = new String(rsp, "utf-8");
            JSONObject jo = new JSONObject(json);
            JSONArray ary = jo.getJSONArray("detail");
            for (int i = 0; i < ary.length(); ++i) {
                String line = ary.getString(i);
                String[] arr = line.split(",");
                if (arr.length >= 5) {
                    FileEntry fe = new FileEntry();
                    fe.category = arr[0];
                    fe.fileName = arr[1];
                    fe.subDir = arr[2];
                    fe.md5 = arr[3];
                    fe.size = arr[4];
                    if (!isInsideDir(downDir, joinPath(downDir, fe.subDir, fe.fileName))
                            || !isInsideDir(updateDir, joinPath(updateDir, fe.subDir, fe.fileName))) {
                        AppConfig.logDebug("HotCfg", "checkList skip entry", fe.subDir + "/" + fe.fileName);
                        continue;
                    }
                    fileList.add(fe); // add to file list;
                    if (isUpToDate(context, fe)) {
                        fe.retryCount = 300;
                    } else {
                        // 下载但未更新的情况
                        fe.retryCount = isDownloaded(context, fe) ? 200 : 0;
                    }
                }
            }
            processNext(context);
        } catch (Exception e) {
            e.printStackTrace();
            finishUpdate(context);
        }
    }

    // process every file; after each download the same entry is looked at again
    public void processNext(Context context) {
        for (int i = 0; i < fileList.size(); ++i) {
            FileEntry fe = fileList.get(i);
            String log = joinPath("", fe.subDir, fe.fileName);
            if (fe.retryCount != 200 && fe.retryCount != 300) {
                fe.retryCount++;
                if (fe.retryCount > 6) {
                    AppConfig.logDebug("HotCfg", "Fail retry cnt>=6", log);
                    reportProcessFail(context, "retry_3_times_fail_" + fe.fileName);
                } else {
                    downloadOne(context, fe);
                    i--;
                    continue;
                }
                return;
            }
        }
        finishUpdate(context);
    }

    // move downfiles to updatedir;
    public void finishUpdate(Context context) {
        AppConfig.logDebug("HotCfg", "processEnd");
        int cnt = 0;
        for (int i = 0; i < fileList.size(); ++i) {
            FileEntry fe = fileList.get(i);
            if (fe.retryCount == 200) {
                cnt++;
                String path_down = joinPath(downDir, fe.subDir, fe.fileName);
                String path_update = joinPath(updateDir, fe.subDir, fe.fileName);
                String dstDir = path_update.substring(0, path_update.lastIndexOf("/"));
                if (!new File(dstDir).exists()) {
                    FileUtils.makeDirs(dstDir);
                }
                // 拷贝到update目录
                FileUtils.copyFile(path_down, path_update);
            }
        }
        updateState = 0;

        if (cnt == 0) {
            return;
        }

        // update_resource folder
        File file = new File(resDir);
        // remove 'update_resource' folder
        AppConfig.deleteRecursive(file);
        // 第一次进入拷贝assets的bin_ver, 并写入目录
        if (!new File(updateDir + "/bin_ver").exists()) {
            byte[] b = FileUtils.readAsset(context, "res/bin_ver");
            FileUtils.writeFile(b, updateDir, "bin_ver");
        }
        AppConfig.saveConfig(context, "MANIFEST_VER", serverResVer);
        uploadReport(context, "upt_ok", "cnt=" + cnt);

    }

}
