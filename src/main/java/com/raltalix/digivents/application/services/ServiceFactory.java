/*
 * Builds Retrofit clients for the back end at DIGIVENTS_API_URL, converting JSON with the shared
 * Utility.GSON instance. Each getter calls create() afresh, so each call returns a new client, and
 * all three share one configuration. Requests carry the login cookie as a Cookie header, and
 * answers come wrapped in ServiceResponse.
 */
package com.raltalix.digivents.application.services;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit services of the back end.
 */
public class ServiceFactory {

    public interface ApiService {
        /**
         * The parameters go into the URL query string, and the POST carries no body.
         */
        @POST("api/contacts/export")
        Call<ServiceResponse<Boolean>> exportContacts(@Header("Cookie") String authCookie, @Query("userKey") String userKey,
                                                      @Query("email") String email, @Query("lang") String language);

        @POST("api/contacts/delete")
        Call<ServiceResponse<Object>> deleteContact(@Header("Cookie") String authCookie, @Body Map<String, Object> body);

        @POST("api/users/save")
        Call<ServiceResponse<EvtUser>> saveUser(@Header("Cookie") String authCookie, @Body EvtUser user);
    }

    /**
     * Retrofit requires the base URL to end in "/"; relative paths such as "api/users/save" are
     * resolved against it.
     */
    private static ApiService create() {
        return new Retrofit.Builder()
                .baseUrl(ApplicationData_V2.DIGIVENTS_API_URL)
                .addConverterFactory(GsonConverterFactory.create(Utility.GSON))
                .build()
                .create(ApiService.class);
    }

    public static ApiService getApiService() {
        return create();
    }

    public static ApiService getService() {
        return create();
    }

    public static ApiService getServiceForUserSave() {
        return create();
    }
}
