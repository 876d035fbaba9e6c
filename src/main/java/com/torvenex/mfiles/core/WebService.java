/*
 * Android service that runs an HTTP server on port 3000 offering a browser file manager over the
 * external storage root. A START intent registers every route and starts listening. A STOP intent
 * stops the service, and onDestroy shuts both servers down. Every client path is URL-decoded and
 * passed through resolveInRoot, which throws for anything resolving outside the root. The page is
 * the index.html asset with placeholders filled from string resources, and JSON routes list,
 * delete, create, move and stream uploads. The folder last listed is kept in currentPath, which
 * all clients share.
 */
package com.torvenex.mfiles.core;

import static com.torvenex.mfiles.base.AppConstants.STORAGE_ROOT;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.IFApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService extends Service {
    /**
     * Delivers the START action through onStartCommand. Any exception thrown while starting is
     * printed and swallowed.
     */
    public static void startWebService(Context context) {
        try {
            Intent service = new Intent(context, WebService.class);
            service.setAction("com.torvenex.mfiles.action.START_WEB_SERVICE");
            context.startService(service);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses startService rather than stopService, so onStartCommand receives the STOP action and
     * calls stopSelf itself.
     */
    public static void stopWebService(Context context) {
        try {
            Intent service = new Intent(context, WebService.class);
            service.setAction("com.torvenex.mfiles.action.STOP_WEB_SERVICE");
            context.startService(service);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one uploaded file at a time. open closes any earlier stream before opening the next
     * target, write appends chunks, and close flushes. The failed flag records any error so that
     * the upload reply becomes 500.
     */
    public class UploadWriter {
        private File targetFile;
        private String relativePath;
        // Set when a file could not be opened or written, so the reply does not report success.
        private boolean failed;
        /**
         * The path goes through resolveInRoot. A name such as ../x that leaves the root throws,
         * marks the writer failed and leaves outputStream null, so later write calls do nothing. A
         * file already at the target is overwritten.
         */
        public void open(String path) {
            close();
            relativePath = path;
            if (!STORAGE_ROOT.exists()) {
                STORAGE_ROOT.mkdirs();
            }
            try {
                targetFile = resolveInRoot(relativePath);
                outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            } catch (Exception ex) {
                failed = true;
                ex.printStackTrace();
            }
        }

        private BufferedOutputStream outputStream;
        /**
         * Closing flushes the buffered bytes. Calling it again with no stream open does nothing.
         */
        public void close() {
            if (outputStream!=null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    failed = true;
                    ex.printStackTrace();
                }
            }
            outputStream = null;
        }

        /**
         * Chunks arriving while no stream is open are dropped without setting failed.
         */
        public void write(byte[] data) {
            if (outputStream!=null) {
                try {
                    outputStream.write(data);
                } catch (Exception ex) {
                    failed = true;
                    ex.printStackTrace();
                }
            }
        }
    }

    // 解析相对于存储根目录的路径，路径不得超出根目录
    private static File resolveInRoot(String path) throws IOException {
        // Canonicalizing both sides removes .. segments and resolves links before the check. With
        // root /r, the path /../x becomes /x, which neither equals /r nor starts with /r/, so it
        // throws. Appending the separator stops a sibling such as /rabc from passing the prefix
        // test.
        File root = STORAGE_ROOT.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Path outside storage root: " + path);
        }
        return file;
    }

    /**
     * Both servers are created with the service and stopped in onDestroy; registerRoutes binds the
     * routes to asyncServer when it listens.
     */
    private AsyncHttpServer httpServer = new AsyncHttpServer();
    private AsyncServer asyncServer = new AsyncServer();
    /**
     * Starts at the root. It is also the fallback upload folder and the prefix of paths in list
     * results.
     */
    private String currentPath = "/";

    // 注册URL
    private void registerRoutes() {
        // 资源文件
        httpServer.get("/css/.*", this::serveAsset);
        // Route patterns are regular expressions, so any file under these folders is served from
        // assets.
        httpServer.get("/fonts/.*", this::serveAsset);
        httpServer.get("/js/.*", this::serveAsset);

        // 首页
        httpServer.get("/", (request, response) -> response.send(loadIndexHtml()));

        // 文件列表
        httpServer.get("/list", (request, response) -> {
            try {
                // A request without a path parameter throws here and gets "{}". The path is
                // checked before it replaces currentPath, so a rejected path leaves the previous
                // folder in place.
                String path=request.getQuery().get("path").get(0);
                path = URLDecoder.decode(path, "utf-8");
                resolveInRoot(path);
                currentPath = path;
                response.send(buildFileList(currentPath));
            } catch (Exception ex) {
                ex.printStackTrace();
                response.send("{}");
            }
        });
        // 删除文件(夹)
        httpServer.post("/delete", (request, response) -> {
            try {
                // The cast expects a form-encoded body. Any other body type, a missing field or a
                // rejected path is caught, and the reply is "{}" either way.
                UrlEncodedFormBody data = (UrlEncodedFormBody) request.getBody();
                String path = data.get().get("path").get(0);
                path = URLDecoder.decode(path, "utf-8");
                File file = resolveInRoot(path);
                deleteRecursively(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            response.send("{}");
        });
        // 下载
        httpServer.get("/download", (request, response) -> {
            try {
                String path = request.getQuery().get("path").get(0);
                path = URLDecoder.decode(path, "utf-8");

                File file = resolveInRoot(path);
                if (file.exists() && file.isFile()) {
                    // URLEncoder turns spaces into +, which is why + is swapped for %20; for
                    // example, "my file.txt" becomes my%20file.txt.
                    response.getHeaders().set("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "utf-8").replace("+", "%20"));
                    response.sendFile(file);
                } else {
                    response.code(404);
                    response.end();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response.code(404);
                response.end();
            }
        });
        // 上传
        httpServer.post("/upload", (request, response) -> {
            final MultipartFormDataBody body = ((MultipartFormDataBody) request.getBody());
            // Each request has its own writer, and its files go into the folder its page names (the
            // folder listed last when it names none), so uploads from two browsers stay apart.
            final UploadWriter uploadWriter = new UploadWriter();
            // When the query has no path, folder is null and the upload falls back to currentPath.
            final String folder = request.getQuery().getString("path");
            body.setMultipartCallback(part -> {
                if (part.isFile()) {
                    // Only file parts named files[] are written; other fields and files are
                    // ignored.
                    if (part.getName().equals("files[]")) {
                        String filename = part.getFilename();
                        String dir = currentPath;
                        try {
                            filename = URLDecoder.decode(filename, "utf-8");
                            // If either decode throws, dir stays currentPath. The target is dir +
                            // filename with no separator added, so a folder without a trailing /
                            // would be joined directly onto the name; folder paths from the list
                            // route end in /.
                            dir = folder == null ? dir : URLDecoder.decode(folder, "utf-8");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        uploadWriter.open(dir + filename);

                        // Each file part replaces the data callback, so the chunks that follow go
                        // to the file just opened. open has already closed the previous file.
                        body.setDataCallback((emitter, data) -> {
                            // 不要直接写 part，可以避免在内存中全部保存文件数据
                            uploadWriter.write(data.getAllByteArray());
                            // Recycling hands the chunk's buffers back after their bytes have been
                            // copied out.
                            data.recycle();
                        });
                    }
                }
            });
            // The ex argument is not examined, so the status depends only on the writer's failed
            // flag: 500 if any open, write or close failed, otherwise 200.
            request.setEndCallback(ex -> {
                // 关闭文件
                uploadWriter.close();
                response.code(uploadWriter.failed ? 500 : 200);
                response.send("{}");
            });
        });
        // 创建文件夹
        httpServer.post("/create", (request, response) -> {
            try {
                UrlEncodedFormBody data = (UrlEncodedFormBody) request.getBody();
                String path = data.get().get("path").get(0);
                path = URLDecoder.decode(path, "utf-8");

                File file = resolveInRoot(path);
                // mkdirs also creates missing parents. An existing path, whether file or folder,
                // is left untouched.
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            response.send("{}");
        });
        // 文件(夹)移动
        httpServer.post("/move", (request, response) -> {
            try {
                UrlEncodedFormBody data = (UrlEncodedFormBody) request.getBody();
                String oldPath = data.get().get("oldPath").get(0);
                String newPath = data.get().get("newPath").get(0);
                oldPath = URLDecoder.decode(oldPath, "utf-8");
                newPath = URLDecoder.decode(newPath, "utf-8");
                File oldFile = resolveInRoot(oldPath);
                File newFile = resolveInRoot(newPath);
                // Both ends have already passed resolveInRoot before the move.
                moveFile(oldFile, newFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            response.send("{}");
        });

        // Listening starts only after every route above has been registered.
        httpServer.listen(asyncServer, 3000);
    }

    // 资源文件
    private void serveAsset(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            // Only %20 is decoded; other escapes stay in the asset name. A query string is cut
            // off, so /css/app.css?v=2 reads css/app.css from the wifi assets folder.
            String filename = request.getPath().replace("%20", " ");
            // android getResources.getAssets 文件路径不需要/开头，否则找不到文件
            if (filename.startsWith("/")) {
                filename = filename.substring(1);
            }
            if (filename.indexOf("?")>0) {
                filename = filename.substring(0, filename.indexOf("?"));
            }
            if (!TextUtils.isEmpty(getMimeType(filename))) {
                response.setContentType(getMimeType(filename));
            }

            BufferedInputStream inputStream = new BufferedInputStream(getAssets().open("wifi/"+filename));
            // The length sent is whatever available() reports for the opened asset.
            response.sendStream(inputStream, inputStream.available());
        } catch (Exception ex) {
            ex.printStackTrace();
            response.code(404);
            response.end();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (httpServer != null) {
            httpServer.stop();
        }
        if (asyncServer != null) {
            asyncServer.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing; super.onStartCommand's return value is passed back
        // unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvenex.mfiles.action.START_WEB_SERVICE".equals(action)) {
                // Each START registers the routes again and calls listen again on the same
                // servers.
                registerRoutes();
            } else if ("com.torvenex.mfiles.action.STOP_WEB_SERVICE".equals(action)) {
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private HashMap<String, String> templateVars;
    /**
     * Built once and cached, so the strings come from the configuration in effect when the first
     * page was served.
     */
    private HashMap<String, String> getTemplateVars() {
        if (templateVars==null) {
            templateVars = new HashMap<>();
            templateVars.put("title", IFApplication.getInstance().getString(R.string.web_appname));
            templateVars.put("header", IFApplication.getInstance().getString(R.string.web_appname));
            templateVars.put("footer", IFApplication.getInstance().getString(R.string.web_footer));
            templateVars.put("device", IFApplication.getInstance().getString(R.string.web_device));
            templateVars.put("prologue", IFApplication.getInstance().getString(R.string.web_prologue));
            templateVars.put("epilogue", IFApplication.getInstance().getString(R.string.web_epilogue));
            templateVars.put("uploadBtnTitle", IFApplication.getInstance().getString(R.string.web_upload_files_btn_title));
            templateVars.put("folderBtnTitle", IFApplication.getInstance().getString(R.string.web_create_folder_btn_title));
            templateVars.put("refreshBtnTitle", IFApplication.getInstance().getString(R.string.web_refresh_btn_title));
            templateVars.put("alertTips", IFApplication.getInstance().getString(R.string.web_create_folder_alert_tips));
            templateVars.put("alertTitle", IFApplication.getInstance().getString(R.string.web_create_folder_alert_input_title));
            templateVars.put("alertCancelBtnTitle", IFApplication.getInstance().getString(R.string.web_alert_btn_cancel));
            templateVars.put("alertCreateBtnTitle", IFApplication.getInstance().getString(R.string.web_alert_btn_create));
            templateVars.put("progressTitle", IFApplication.getInstance().getString(R.string.web_upload_progress_title));
            templateVars.put("moveAlertTitle", IFApplication.getInstance().getString(R.string.web_move_file_alert_title));
            templateVars.put("moveAlertTips", IFApplication.getInstance().getString(R.string.web_move_file_alert_tips));
            templateVars.put("alertMoveBtnTitle", IFApplication.getInstance().getString(R.string.web_alert_btn_move));
            templateVars.put("deleteFileConfirmTips", IFApplication.getInstance().getString(R.string.web_delete_file_confirm_tips));
            templateVars.put("deleteDirectoryConfirmTips", IFApplication.getInstance().getString(R.string.web_delete_directory_confirm_tips));
        }
        return templateVars;
    }

    /**
     * Reads the whole asset in 10 KB chunks, then replaces each %key% placeholder; for example,
     * %title% becomes the web_appname string. replaceAll treats the pattern as a regular
     * expression and the value as replacement text. If reading fails, an empty page is returned.
     */
    private String loadIndexHtml() {
        String indexHtml = "";
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(getAssets().open("wifi/index.html"));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buff = new byte[10 * 1024];
            int len = -1;
            while ((len = inputStream.read(buff)) > 0) {
                data.write(buff, 0, len);
            }
            indexHtml = new String(data.toByteArray(), "utf-8");
            // 替换模板变量
            HashMap<String, String> vars = getTemplateVars();
            for (String key : vars.keySet()) {
                indexHtml = indexHtml.replaceAll("%" + key + "%", vars.get(key));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return indexHtml;
    }

    /**
     * Entries are sorted by name, ignoring case. Names starting with . are skipped unless hidden
     * files are shown. Files get a size and a path of currentPath plus name; folders get a
     * trailing / and no size. A missing or non-directory path yields an empty array.
     */
    private String buildFileList(String path) {
        File curFile = new File(STORAGE_ROOT, path);
        JSONArray jsonArray = new JSONArray();
        if (curFile.exists() && curFile.isDirectory()) {
            String[] files = curFile.list();
            if (files != null && files.length > 0) {
                Arrays.sort(files, new FileNameComparator());
                for (String file : files) {
                    File subFile = new File(curFile, file);
                    if (AppSettings.getInstance().isShowHiddenFiles() || !subFile.getName().startsWith(".")) {
                        if (subFile.exists()) {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("name", file);
                                if (subFile.isFile()) {
                                    jsonObj.put("size", subFile.length());
                                    jsonObj.put("path", currentPath + file);
                                } else if (subFile.isDirectory()) {
                                    jsonObj.put("path", currentPath + file + "/");
                                }
                                jsonArray.put(jsonObj);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * Deletes children first because File.delete fails on a non-empty folder, and the results of
     * individual deletes are not checked. If listFiles returns null, the exception is caught and
     * that folder is left in place.
     */
    private void deleteRecursively(File file) {
        try {
            if (!file.exists()) {
                return;
            }
            if (file.isFile()) {
                file.delete();
            } else {
                for (File subFile : file.listFiles()) {
                    deleteRecursively(subFile);
                }
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the target's parent folders first. renameTo does not copy, so a move it cannot
     * perform, such as across file systems, leaves the file where it was without any error in the
     * reply.
     */
    private void moveFile(File oldFile, File newFile) {
        try {
            if (!oldFile.exists()) {
                return;
            }
            // A move onto a file that is there already would replace it, so it is not made.
            if (oldFile.equals(newFile) || newFile.exists()) {
                return;
            }
            File parentDir=newFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            oldFile.renameTo(newFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chosen by extension alone. An unknown extension returns the empty string, and serveAsset
     * then sets no content type.
     */
    private String getMimeType(String filename) {
        if (filename.endsWith(".html")) {
            return "text/html;charset=utf-8";
        } else if (filename.endsWith(".css")) {
            return "text/css;charset=utf-8";
        } else if (filename.endsWith(".js")) {
            return "application/javascript";
        } else if (filename.endsWith(".swf")) {
            return "application/x-shockwave-flash";
        } else if (filename.endsWith(".png")) {
            return "application/x-png";
        } else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
            return "application/jpeg";
        } else if (filename.endsWith(".woff")) {
            return "application/x-font-woff";
        } else if (filename.endsWith(".ttf")) {
            return "application/x-font-truetype";
        } else if (filename.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (filename.endsWith(".eot")) {
            return "image/vnd.ms-fontobject";
        } else if (filename.endsWith(".mp3")) {
            return "audio/mp3";
        } else if (filename.endsWith(".mp4")) {
            return "video/mpeg4";
        }
        return "";
    }

    /**
     * Orders names ignoring case: apple, Banana, cherry rather than Banana, apple, cherry.
     */
    static class FileNameComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    }
}
