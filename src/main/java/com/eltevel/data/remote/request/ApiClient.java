/*
 * Builds one shared set of Retrofit proxies for the main, net-disk and media APIs over OkHttp,
 * with fixed timeouts and Jackson and RxJava adapters. getInstance stores the Context in a static
 * field before it first touches the lazy holder, so the constructor runs once with that first
 * context. Later calls only swap the context that the interceptor reads the stored token from. The
 * interceptor adds app, OS and device headers to each request.
 */
package com.eltevel.data.remote.request;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.common.utils.AppUtil;
import com.eltevel.common.utils.PreferenceHelper;
import com.eltevel.data.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * 私有的构造方法使得该类无法在外部通过new进行实例化
 * ApiClient client = ApiClient.getInstance(this); client.getApiService()
 * client.getNetDiskService().getUserToken() client.getMediaService().uploadImage()
 */
public class ApiClient {
    /**
     * All three timeouts are in seconds: reads and writes may wait a minute, while connecting may
     * take only ten seconds.
     */
    private static final int TIMEOUT_READ = 60;
    private static final int TIMEOUT_CONNECT = 10;
    private static final int TIMEOUT_WRITE = 60;
    private ApiService apiService = null;
    private NetDiskService netDiskService = null;
    private MediaService mediaService = null;
    /**
     * Replaced on every getInstance call and read at request time by the interceptor, so the token
     * comes from the most recently passed context.
     */
    private static Context mContext = null;

    //使用单例设计模式的内部类加载实现只在使用的时候才加载的单例
    private static class LazyHolder {
        /**
         * Built once, on the first getInstance call, with the context passed then; the interceptor
         * reads the token through the latest context stored in mContext.
         */
        private static final ApiClient INSTANCE = new ApiClient(mContext);
    }

    /**
     * 使用单例设计模式 getInstance()里面的实现延迟到外部类实例化的时候才实现
     * 这样就可以在这个方法获得参数 mContext的值并传给LazyHolder.INSTANCE这个单例类
     */
    public final static ApiClient getInstance(Context mContext) {
        // Must be assigned before LazyHolder is touched, because the holder's first load runs the
        // constructor with whatever mContext holds at that moment.
        ApiClient.mContext = mContext;
        return LazyHolder.INSTANCE;
    }

    /**
     * 获得访问连接的拦截配置设置
     */
    public Interceptor getHttpInterceptor(Context context) {
        // The lambda runs once per request, so a token saved or cleared after startup takes effect
        // on the next call without rebuilding the clients.
        return chain -> {
            String accessToken = PreferenceHelper.readString(mContext, "iclass-pref", "accesstoken");
            // The version code comes from the context captured at construction, while the token
            // above uses the static mContext.
            int versionCode = AppUtil.getAppVersionCode(context);
            String osVersion = AppUtil.getOsVersionCode();
            String deviceModel = AppUtil.getDeviceModel();
            //获得请求 并增加新的数据信息
            Request.Builder builder = chain.request()
                    .newBuilder()
                    .addHeader("appversion", versionCode + "")//客户端APP版本号
                    .addHeader("osname", "android")//客户端APP操作系统名称
                    .addHeader("osversion", osVersion)//客户端操作系统的版本号
                    .addHeader("devicemodel", deviceModel);//客户端使用的设备的型号
            // With no stored token the header is left out entirely rather than sent empty.
            if (!TextUtils.isEmpty(accessToken)) {
                builder.addHeader("accesstoken", accessToken);
            }
            /*在okhttp的拦截器Interceptor中修改请求或响应*/
            return chain.proceed(builder.build());
        };

    }

    /**
     * 配置Retrofit2
     */
    private ApiClient(Context context) {

        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create())//Retrofit将JSON字符串转换为Java对象
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());//增加返回call的封装，这样就可以配置成返回RXjava的observer的对象

         /*通过OKHttpClient 配置HTTP请求的访问配置*/
        OkHttpClient.Builder okHttpClient = new OkHttpClient
                .Builder()
                .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_WRITE, TimeUnit.SECONDS);

        //添加日志拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes the logging interceptor print nothing; changing the level here is
        // enough to log traffic.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        okHttpClient.addInterceptor(loggingInterceptor);

        // apiService:是服务器服务接口的实现
        apiService = builder.baseUrl(System.getProperty("eltevel.baseUrl", BuildConfig.BASE_URL)).client(okHttpClient.
                addInterceptor(getHttpInterceptor(context)).build()).build().create(ApiService.class);

        //网盘的服务接口
        netDiskService = builder.client(okHttpClient.build()).build().create(NetDiskService.class);

        //MediaService是关于媒体服务接口的配置
        mediaService = builder.client(okHttpClient.build()).build().create(MediaService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    public NetDiskService getNetDiskService() {
        return netDiskService;
    }

    public MediaService getMediaService() {
        return mediaService;
    }

}
