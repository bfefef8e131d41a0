/*
 * Declares the connector service's HTTP endpoints as a Retrofit interface, and Retrofit builds the
 * implementation at runtime. Each method returns a Call that does nothing until it is executed or
 * enqueued. Because every path starts with "/", Retrofit resolves it against the host root of the
 * base URL and ignores any path segment that URL carries. All endpoints except checkLoginEnabled
 * and postAnalytic send an Accept: application/json header.
 */
package ro.renriza.ppbacore.repository.ppbaconnector;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ro.renriza.ppbacore.repository.ppbaconnector.models.CheckUpdateResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.LoginConfigResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.LoginResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PinRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PostAnalyticRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaLoginRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaRegisterMultipleRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaRegisterResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.RegisterConfigResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiLoginRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiLoginResponse;
import ro.renriza.ppbacore.repository.ppbaconnector.models.SsiRegisterRequest;
import ro.renriza.ppbacore.repository.ppbaconnector.models.UnregisterRequest;

public interface PpbaConnectorApi {

    @POST("/api/v1/register/ppba_multiple")
    @Headers("Accept: application/json")
    Call<PpbaRegisterResponse> registerPpbaMultiple(@Body PpbaRegisterMultipleRequest request);

    @POST("/api/v1/login/ppba")
    @Headers("Accept: application/json")
    Call<LoginResponse> loginPpba(@Body PpbaLoginRequest request);

    @POST("/api/v1/login/pin")
    @Headers("Accept: application/json")
    Call<LoginResponse> loginWithPin(@Body PinRequest request);

    /**
     * A Void result means the outcome is carried only by the HTTP status and no success body is
     * parsed.
     */
    @POST("/api/v1/register/ssi")
    @Headers("Accept: application/json")
    Call<Void> registerSsi(@Body SsiRegisterRequest request);

    @POST("/api/v1/login/ssi")
    @Headers("Accept: application/json")
    Call<SsiLoginResponse> loginSsi(@Body SsiLoginRequest request);

    /**
     * Success is reported by the status code alone.
     */
    @POST("/api/v1/develop/unregister")
    @Headers("Accept: application/json")
    Call<Void> unregister(@Body UnregisterRequest request);

    @GET("/api/v1/register/config")
    @Headers("Accept: application/json")
    Call<RegisterConfigResponse> getRegisterConfig(@Query("rsid") String rsid);

    @GET("/api/v1/login/config")
    @Headers("Accept: application/json")
    Call<LoginConfigResponse> getLoginConfig(@Query("lsid") String lsid);

    /**
     * The uid is sent in the URL path and lsid as a query parameter, so a uid containing "/" is
     * percent-encoded instead of adding path segments.
     */
    @GET("/api/v1/login/check/{uid}")
    Call<Void> checkLoginEnabled(@Path("uid") String uid, @Query("lsid") String lsid);

    @GET("/api/v1/client/check_update")
    @Headers("Accept: application/json")
    Call<CheckUpdateResponse> checkUpdateNeeded(@Query("client") String client, @Query("version") String version);

    /**
     * The API key is passed on each call as a header. HTTP header names are case-insensitive, so a
     * client that also adds its own key header can send this name twice.
     */
    @POST("/api/v1/analytic/")
    Call<Void> postAnalytic(@Body PostAnalyticRequest requestBody, @Header("X-API-KEY") String apiKey);
}
