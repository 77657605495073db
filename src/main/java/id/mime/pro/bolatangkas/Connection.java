/*
 * Sends login and device-registration requests to the backend with OkHttp, each inside its own
 * AsyncTask. getConfiguration passes four of its array elements to ConnectConfig. ConnectConfig
 * Base64-encodes them into a JSON body, posts it to the login URL, and getConfiguration blocks on
 * get() until the reply text or "0" comes back. Each of the four Register methods starts one task
 * and never reads its result. Every register task posts a JSON body with an action field to the
 * same device URL and ignores the reply. Constant supplies the URLs and the game code shared by
 * all requests.
 */
package id.mime.pro.bolatangkas;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AppCompatActivity {
    public String PACKAGE_NAME;
    public Connection(){

    }

    /**
     * Only params[2] to params[5] are read, in the order package, user, password and device id, so
     * the array needs at least six elements or the indexing throws. get() waits for doInBackground
     * to finish, so the caller blocks. The value is the response body on an HTTP 2xx reply and "0"
     * on any other status or on I/O failure.
     */
    public String getConfiguration(String[] params) throws ExecutionException, InterruptedException {
        String packageName = params[2];
        String username = params[3];
        String password = params[4];
        String deviceId = params[5];
        return String.valueOf(new ConnectConfig().execute(packageName, username, password, deviceId).get());
    }

    /**
     * The two "23" arguments are ignored, since each task reads only params[0], and the task's
     * result is never collected.
     */
    public void RegisterDevice(String userid){
        new RegDevice().execute(userid,"23","23");
    }
    /**
     * devicetype must have the form "type&deviceId", because RegDevType splits it on '&'.
     */
    public void RegisterDeviceType(String devicetype){
        new RegDevType().execute(devicetype,"23","23");
    }
    /**
     * location must have the form "location&deviceId", because RegDevLocation splits it on '&'.
     */
    public void RegisterDeviceLocation(String location){
        new RegDevLocation().execute(location,"23","23");
    }
    /**
     * gapiLocation must have the form "location&deviceId", because RegGAPILocation splits it on
     * '&'.
     */
    public void RegisterAPILocation(String gapiLocation){
        new RegGAPILocation().execute(gapiLocation,"23","23");
    }

    /**
     * Builds the login body, posts it and returns the raw response text, which getConfiguration
     * hands to its caller unchanged.
     */
    private class ConnectConfig extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();
            // String.valueOf turns a null argument into the text "null", so getBytes below never
            // meets a null.
            String[] arrInput = {String.valueOf(params[0]), String.valueOf(params[1]), String.valueOf(params[2]), String.valueOf(params[3])};

            // Base64.DEFAULT wraps long lines and ends the output with a newline, so "ab" is sent
            // as "YWI=\n" and every encoded field carries that trailing newline. getBytes uses the
            // platform default charset.
            arrInput[0] = Base64.encodeToString(arrInput[0].getBytes(), Base64.DEFAULT);
            arrInput[1] = Base64.encodeToString(arrInput[1].getBytes(), Base64.DEFAULT);
            arrInput[2] = Base64.encodeToString(arrInput[2].getBytes(), Base64.DEFAULT);
            arrInput[3] = Base64.encodeToString(arrInput[3].getBytes(), Base64.DEFAULT);

            // Each put sits in its own try, so a failure on one key still lets the remaining keys
            // be added.
            try {
                postdata.put("package", arrInput[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("usid", arrInput[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("paid", arrInput[2]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("devid", arrInput[3]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // GAME_CODE is sent as plain text, unlike the four encoded fields.
                postdata.put("code", Constant.GAME_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpClient client = new OkHttpClient();
            Log.i(Connection.class.getSimpleName(), "doInBackground: login request");
            // String.valueOf(postdata) calls JSONObject.toString, which gives the compact JSON
            // text used as the body.
            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_LOGIN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // A non-2xx reply is closed here because its body is never read. The "0" returned
                // is the same value the fingerprint login treats as rejected credentials.
                if (!response.isSuccessful()) {
                    response.close();
                    return "0";
                }
                // string() reads the whole body and closes the response.
                return response.body().string();
            } catch (IOException e) {
                // A network failure returns the same "0" as a refused request, so callers cannot
                // tell the two apart.
                return "0";
            }
        }

        /**
         * The result is consumed through get() in getConfiguration, so nothing extra happens here.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
    /**
     * Registers the given id under action "register". doInBackground always reports "success",
     * whatever the server answered.
     */
    private class RegDevice extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }



        /**
         * The response is closed without being read. An IOException is dropped silently, and a
         * JSONException is only printed.
         */
        private void trigger(String userid){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject postdata = new JSONObject();
                postdata.put("deviceid",userid);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("action","register");
                OkHttpClient client = new OkHttpClient();
               RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
               Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();
                client.newCall(request).execute().close();
            } catch(IOException e){
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the device type for a device id under action "devicetype".
     */
    private class RegDevType extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        private void trigger(String input){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject postdata = new JSONObject();
                // Limit -1 keeps trailing empty parts. "phone&abc" gives ["phone","abc"], "phone&"
                // sends an empty deviceid, and "a&b&c" sends "b" and drops "c". Input without '&'
                // makes inputarr[1] throw ArrayIndexOutOfBoundsException, which neither catch
                // handles, so the task ends with that exception.
                String[] inputarr = input.split("&", -1);
                postdata.put("deviceid",inputarr[1]);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("devicetype",inputarr[0]);
                postdata.put("action","devicetype");
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();
                client.newCall(request).execute().close();
            } catch(IOException e){
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same request shape and split rule as RegDevType, but with a location field and action
     * "location".
     */
    private class RegDevLocation extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        private void trigger(String input){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject postdata = new JSONObject();
                String[] inputarr = input.split("&", -1);
                postdata.put("deviceid",inputarr[1]);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("location",inputarr[0]);
                postdata.put("action","location");
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();
                client.newCall(request).execute().close();
            } catch(IOException e){
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the same location key as RegDevLocation; only the action value "gapi" differs.
     */
    private class RegGAPILocation extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        private void trigger(String input){
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject postdata = new JSONObject();
                String[] inputarr = input.split("&", -1);
                postdata.put("deviceid",inputarr[1]);
                postdata.put("code", Constant.GAME_CODE);
                postdata.put("location",inputarr[0]);
                postdata.put("action","gapi");
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url(Constant.URL_REG_TOKEN)
                        .post(body)
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();
                client.newCall(request).execute().close();
            } catch(IOException e){
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
