/*
 * Wraps the Retrofit API in asynchronous methods that report through callbacks instead of
 * returning Calls. The constructor derives an OkHttp client from the shared one, adding a
 * connectivity check and, when a key is given, an API-key header. It then builds Retrofit with
 * Gson and obtains both the API proxy and a converter for error bodies. Each public method builds
 * its request and hands it to enqueueDataRequest or enqueueVoidRequest. Those route HTTP error
 * statuses through parseErrorResponseData and transport failures through handleFailure, so each
 * call ends in one success callback or one onError.
 */
package ro.renriza.ppbacore.repository.ppbaconnector;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.repository.ppbaconnector.models.CheckUpdateResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.LoginConfigResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.LoginResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PinRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PostAnalyticRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaLoginRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaRegisterMultipleRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaRegisterResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.RegisterConfigResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiLoginRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiLoginResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiRegisterRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.UnregisterRequest;
import ro.renriza.ppbacore.util.NetworkUtil;

public class PpbaConnectorClient {

    /**
     * Serves as a marker: the connectivity interceptor throws an IOException with this exact text,
     * and handleFailure compares against it to recognise the no-connection case.
     */
    private static final String NO_INTERNET_MESSAGE = "No internet connection";

    private final PpbaConnectorApi ppbaConnectorApi;
    /**
     * Built from the same Retrofit and Gson setup, so error bodies are parsed by the same rules as
     * success bodies.
     */
    private final Converter<ResponseBody, PpbaConnectorErrorData> ppbaErrorResponseConverter;

    /**
     * Base of both callback kinds, so handleFailure can report to either one.
     */
    interface ErrorCallback {
        void onError(PpbaConnectorException error);
    }

    public interface DataCallback<T> extends ErrorCallback {
        void onData(T data);
    }

    public interface NoDataCallback extends ErrorCallback {
        void onSuccess();
    }

    public PpbaConnectorClient(Context appContext, String baseUrl, OkHttpClient sharedOkClient, String apiKey) {
        // newBuilder keeps the shared client's settings and adds the interceptor only to this
        // copy. As an application interceptor, it runs before any connection is attempted.
        OkHttpClient okClient = sharedOkClient.newBuilder()
                .addInterceptor(new NetworkConnectionInterceptor(appContext))
                .build();
        // A null key adds no header. The copy keeps the connectivity interceptor first, so the
        // network check still runs before the key is attached.
        if (apiKey != null)
            okClient = okClient.newBuilder().addInterceptor(new ApiKeyInterceptor(apiKey)).build();
        Gson gson = new GsonBuilder().create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // The empty annotation array asks Retrofit for its plain converter for this type.
        this.ppbaErrorResponseConverter = retrofit.responseBodyConverter(PpbaConnectorErrorData.class, new Annotation[]{});

        this.ppbaConnectorApi = retrofit.create(PpbaConnectorApi.class);

    }

    /**
     * The adapter callback turns DataCallback<LoginResponse> into DataCallback<String>, passing on
     * only the token. Errors are forwarded unchanged.
     */
    public void loginPpba(String lsid, String uid, String hefv, String decryptionKey, DataCallback<String> callback) {
        Call<LoginResponse> call = ppbaConnectorApi.loginPpba(new PpbaLoginRequest(lsid, uid, hefv, decryptionKey));

        enqueueDataRequest(call, new DataCallback<LoginResponse>() {
            @Override
            public void onData(LoginResponse data) {
                // data is non-null here because enqueueDataRequest routes an empty body to
                // onError.
                callback.onData(data.getToken());
            }

            @Override
            public void onError(PpbaConnectorException error) {
                callback.onError(error);
            }
        }, "Unable to login");
    }

    /**
     * Exchanges a PIN and an existing token for the token in the login response, unwrapped the
     * same way as in loginPpba.
     */
    public void loginWithPin(String pin, String ppbaToken, DataCallback<String> callback) {
        Call<LoginResponse> call = ppbaConnectorApi.loginWithPin(new PinRequest(pin, ppbaToken));

        enqueueDataRequest(call, new DataCallback<LoginResponse>() {
            @Override
            public void onData(LoginResponse data) {
                callback.onData(data.getToken());
            }

            @Override
            public void onError(PpbaConnectorException error) {
                callback.onError(error);
            }
        }, "Unable to login");
    }

    public void loginSsi(String ppbaToken, String ssiToken, DataCallback<SsiLoginResponse> callback) {
        // SsiLoginRequest takes the SSI token first, the reverse of this method's parameter order.
        Call<SsiLoginResponse> call = ppbaConnectorApi.loginSsi(new SsiLoginRequest(ssiToken, ppbaToken));

        // The caller's callback is passed straight through because it receives the whole response.
        enqueueDataRequest(call, callback, "Unable to login");
    }

    /**
     * All hefvs values travel in one request, and only the returned token reaches the caller.
     */
    public void registerPpbaMultiple(String rsid, String uid, String[] hefvs, String decryptionKey, DataCallback<String> callback) {
        Call<PpbaRegisterResponse> call = ppbaConnectorApi.registerPpbaMultiple(new PpbaRegisterMultipleRequest(rsid, uid, hefvs, decryptionKey));

        enqueueDataRequest(call, new DataCallback<PpbaRegisterResponse>() {
            @Override
            public void onData(PpbaRegisterResponse data) {
                callback.onData(data.getToken());
            }

            @Override
            public void onError(PpbaConnectorException error) {
                callback.onError(error);
            }
        }, "Unable to register");
    }

    public void registerSsi(String ppbaToken, String status, NoDataCallback callback) {
        // The request takes the status before the token.
        Call<Void> call = ppbaConnectorApi.registerSsi(new SsiRegisterRequest(status, ppbaToken));
        enqueueVoidRequest(call, callback, "Unable to perform SSI registration");
    }

    public void unregister(String uid, NoDataCallback callback) {
        Call<Void> call = ppbaConnectorApi.unregister(new UnregisterRequest(uid));
        enqueueVoidRequest(call, callback, "Unable to unregister user");
    }

    public void getRegisterConfig(String rsid, DataCallback<RegisterConfigResponse> callback) {
        Call<RegisterConfigResponse> call = ppbaConnectorApi.getRegisterConfig(rsid);
        enqueueDataRequest(call, callback, "Unable to get register configuration");
    }

    public void getLoginConfig(String lsid, DataCallback<LoginConfigResponse> callback) {
        Call<LoginConfigResponse> call = ppbaConnectorApi.getLoginConfig(lsid);
        enqueueDataRequest(call, callback, "Unable to get login configuration");
    }

    /**
     * The API method takes uid first, the reverse of this method's order. A 2xx status means
     * success.
     */
    public void checkLoginEnabled(String lsid, String uid, NoDataCallback callback) {
        Call<Void> call = ppbaConnectorApi.checkLoginEnabled(uid, lsid);
        enqueueVoidRequest(call, callback, "Unable to check is login enabled");
    }

    public void checkUpdateNeeded(SemanticVersion currentAppVersion, DataCallback<CheckUpdateResponse> callback) {
        // The client name is always "android", and the version is sent as the text
        // SemanticVersion.toString produces.
        Call<CheckUpdateResponse> call = ppbaConnectorApi.checkUpdateNeeded("android", currentAppVersion.toString());
        enqueueDataRequest(call, callback, "Unable to check for update");
    }

    /**
     * This key is given per call and is separate from any key set in the constructor.
     */
    public void postAnalytic(String apiKey, String eventName, Map<String, Object> analyticData, NoDataCallback noDataCallback) {
        PostAnalyticRequest requestBody = new PostAnalyticRequest(eventName, analyticData);
        Call<Void> call = ppbaConnectorApi.postAnalytic(requestBody, apiKey);
        enqueueVoidRequest(call, noDataCallback, "Unable to post analytics");
    }

    /**
     * Any 2xx status counts as success, whatever the body. Other statuses become an exception
     * built from the parsed error body.
     */
    private void enqueueVoidRequest(Call<Void> call, NoDataCallback callback, String defaultErrorMessage) {
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    // May be null, in which case the exception message falls back to "Unknown
                    // error occurred".
                    PpbaConnectorErrorData ppbaConnectorErrorData = parseErrorResponseData(response);

                    PpbaConnectorException exception = new PpbaConnectorException(ppbaConnectorErrorData);
                    callback.onError(exception);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                handleFailure(callback, t, defaultErrorMessage);
            }
        });
    }

    /**
     * Success needs both a 2xx status and a non-null body. For example, a 204 response has no body
     * and an empty error body, so parseErrorResponseData returns null and onError gets "Unknown
     * error occurred".
     */
    private <T> void enqueueDataRequest(Call<T> call, DataCallback<T> callback, String defaultErrorMessage) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onData(response.body());
                } else {
                    PpbaConnectorErrorData ppbaConnectorErrorData = parseErrorResponseData(response);
                    PpbaConnectorException exception = new PpbaConnectorException(ppbaConnectorErrorData);
                    callback.onError(exception);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                handleFailure(callback, t, defaultErrorMessage);
            }
        });
    }

    /**
     * Only an IOException carrying the exact marker text becomes NoInternetException. Timeouts and
     * every other failure get the caller's default message, with the original throwable kept as
     * the cause.
     */
    private void handleFailure(ErrorCallback callback, Throwable throwable, String defaultMessage) {
        if (throwable instanceof IOException && Objects.equals(NO_INTERNET_MESSAGE, throwable.getMessage())) {
            callback.onError(new PpbaConnectorException.NoInternetException(throwable));
        } else {
            callback.onError(new PpbaConnectorException(defaultMessage, throwable));
        }
    }

    /**
     * try-with-resources closes the error body after reading. Any exception while reading or
     * converting, such as malformed JSON, yields null instead of throwing.
     */
    private PpbaConnectorErrorData parseErrorResponseData(Response<?> response) {
        try (ResponseBody errorResponseBody = response.errorBody()) {
            if (errorResponseBody != null) {
                String contentType = response.headers().get("Content-Type");
                // A substring test, so "application/json; charset=utf-8" also selects the JSON
                // converter.
                if (contentType != null && contentType.contains("application/json")) {
                    return ppbaErrorResponseConverter.convert(errorResponseBody);
                } else {
                    // Non-JSON error body: use the raw text as the detail
                    PpbaConnectorErrorData errorData = new PpbaConnectorErrorData();
                    errorData.setDetail(errorResponseBody.string());
                    // Plain text has no error code, so 0 is stored.
                    errorData.setErrorCode(0);
                    return errorData;
                }
            } else {
                return null;
            }
        } catch (Exception io) {
            return null;
        }
    }

    /**
     * Blocks requests when no network is available by throwing before proceeding. OkHttp then
     * reports the failure to Retrofit's onFailure.
     */
    private static class NetworkConnectionInterceptor implements Interceptor {
        private final Context context;

        public NetworkConnectionInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            if (NetworkUtil.isNetworkAvailable(context)) {
                return chain.proceed(chain.request());
            } else {
                throw new IOException(NO_INTERNET_MESSAGE);
            }
        }
    }

    private static class ApiKeyInterceptor implements Interceptor {
        private final String apiKey;

        public ApiKeyInterceptor(String apiKey) {
            this.apiKey = apiKey;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // addHeader appends rather than replaces, so an existing header of the same name stays
            // as well.
            Request request = chain.request().newBuilder().addHeader("X-API-Key", apiKey).build();
            return chain.proceed(request);
        }
    }

}
