/*
 * Static helpers shared across the app: building Retrofit services over OkHttp, turning error
 * responses and throwables into display text, and keeping the access token, church id, donate
 * status and refresh flags in one private SharedPreferences file. Each preference accessor goes
 * through getPreferences, which falls back to the application context when given null.
 * handleUnauthorized clears the stored token and then calls navigateHome, which rebuilds the
 * profile tab around a login page and trims the donate tab. The rest formats dates, amounts,
 * masked card numbers, frequencies and HTML for display, and shows dialogs.
 */
package org.cyvelix.adventistgiving.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import app.network.api.UserApi;
import app.paymentmethods.LoginFragment;
import app.profile.ProfileFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.json.ErrorMessage;
import org.cyvelix.adventistgiving.json.ErrorMessageList;
import org.cyvelix.adventistgiving.json.UserData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MiscUtils {

    /**
     * Compares instead of subtracting, so operands of opposite sign cannot overflow;
     * compareInts(3, 7) gives -1 and compareInts(7, 7) gives 0.
     */
    public static int compareInts(int a, int b) {
        return (a<b) ? -1 : ((a>b) ? 1 : 0);
    }

    /**
     * This sends
     * {"data":{"type":"users","id":userId,"attributes":{"accepted-privacy-policy":"true"}}}. The
     * flag goes as the string "true" or "false", not a JSON boolean.
     */
    public static void updateAcceptedPrivacyPolicy(UserApi userApiService, String accessToken, String userId, boolean accepted) {
        // The call is fire-and-forget: the caller gets no result, and the outcome is only logged.
        JsonObject request = new JsonObject();
        JsonObject updateUserData = new JsonObject();
        updateUserData.addProperty("type", "users");
        updateUserData.addProperty("id", userId);

        JsonObject updateAttributeData = new JsonObject();
        // The attributes object is attached before it is filled, which works because the parent
        // keeps a reference to it rather than a snapshot.
        updateUserData.add("attributes", updateAttributeData);
        updateAttributeData.addProperty("accepted-privacy-policy", Boolean.toString(accepted));

        request.add("data", updateUserData);

        // Make API call
        userApiService.updateUser(ApiConfig.getJsonApiContentType(),
                ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(),
                ApiConfig.getJsonApiContentTypeUtf8(),
                MiscUtils.toBearerHeader(accessToken),
                request).enqueue(new Callback<UserData>() {

            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                // A non-success HTTP reply is neither logged nor reported.
                if (response.isSuccessful()) {
                    Log.d("[AG]", "Set user's accepted-privacy-policy flag");
                }
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                Log.d("[AG]", "Failed to set user's accepted-privacy-policy flag");
            }
        });

    }

    /**
     * Returns the default locale's language code, for example "en", which is passed to API calls
     * such as updateUser above.
     */
    public static String getLanguageCode() {
        Log.d("[AG]", "LangCode: " + Locale.getDefault().getLanguage());
        return Locale.getDefault().getLanguage();
    }

    public static String getAppVersion() {
        return "AdventistGiving 1.1.5 (Build " + Integer.toString(69) + ")";
    }

    /**
     * No null check is made, so a null token yields the text "Bearer null".
     */
    public static String toBearerHeader(String token) {
        return "Bearer " + token;
    }

    public static void logCrashlytics(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void recordException(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    /**
     * The loop starts at index 1, so elements[0] is left out of the logged trace.
     */
    public static void logStackTrace(Throwable e) {
        StackTraceElement[] elements = e.getStackTrace();

        StringBuilder trace = new StringBuilder("Stacktrace: \n");
        for (int i = 1; i < elements.length; i++) {
            StackTraceElement s = elements[i];
            trace.append("\tat ")
                    .append(s.getClassName())
                    .append(".")
                    .append(s.getMethodName())
                    .append("(")
                    .append(s.getFileName())
                    .append(":")
                    .append(s.getLineNumber())
                    .append(")\n");
        }

        trace.append("\n\n");

        Log.d("NAD-AG", trace.toString());
    }

    /**
     * Makes a shallow copy: the elements are shared, but adding to or removing from the result
     * leaves the input list unchanged. A null input stays null, so callers can still tell a
     * missing list from an empty one.
     */
    public static <T> List<T> copyList(List<T> list) {
        if (list == null) {
            return null;
        }

        List<T> rv = new ArrayList<>();
        rv.addAll(list);

        return rv;
    }

    /**
     * Only the first character is upper-cased and the rest is kept: "abc" gives "Abc", "a" gives
     * "A", and null gives "".
     */
    public static String capitalize(@Nullable String val) {
        if (val == null) return "";
        else if (val.length() <= 1) return val.toUpperCase();
        else return val.substring(0, 1).toUpperCase() + val.substring(1);
    }

    /**
     * Nothing is shown when the context is null.
     */
    public static void showError(String message, @Nullable Context context) {
        if (context != null) {
            showDialog(context.getString(R.string.error), message, context);
        }
    }

    public static void showDialog(String title, String message, @Nullable Context context) {
        if (context != null) {
            MaterialDialog.Builder maDialog = new MaterialDialog.Builder(context);
            maDialog.title(title);
            maDialog.content(message);
            maDialog.positiveText(R.string.ok);
            maDialog.show();
        }
    }

    /**
     * With a context, the dialog cannot be cancelled, and onAny fires for any button, so the token
     * is cleared and navigation happens only after the user presses a button. Without a context,
     * both happen at once, and setAccessToken falls back to the application context.
     */
    public static void handleUnauthorized(@Nullable Context callerContext) {
        if (callerContext != null) {
            MaterialDialog.Builder maDialog = new MaterialDialog.Builder(callerContext);
            maDialog.title(R.string.error);
            maDialog.content(R.string.error_unauthorized_to_login);
            maDialog.positiveText(R.string.ok);
            maDialog.cancelable(false);
            maDialog.onAny(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    setAccessToken(callerContext, "");
                    navigateHome(false);
                }
            });
            maDialog.show();
        } else {
            setAccessToken(callerContext, "");
            navigateHome(false);
        }
    }

    public static void navigateHome(boolean doClearBackStack) {
        navigateHome(doClearBackStack, false);
    }

    /**
     * Tab 1 is reset to a fresh LoginFragment if it is deeper than one page, shows a
     * ProfileFragment or is empty, so a tab already holding only a login page keeps it. Tab 0 is
     * either forced back to a new TitheEnvelopeFragment, cut down with popUntilSize when a donate
     * fragment is in it, or popped to its root when it is deeper than one page.
     */
    public static void navigateHome(boolean doClearBackStack, boolean forceShowDonateFragmentInDonateTab) {

        TabFragmentManager fragmentManager = TabFragmentManager.getInstance();

        // The check is taken before either tab is changed, so it reflects the stacks as they were
        // on entry.
        boolean isDonateFragmentInBackStack = fragmentManager.containsDonateFragment();

        // tab 1 is the profile tab, tab 0 the donate tab
        if (fragmentManager.getTabSize(1) > 1 ||
                (fragmentManager.getTopFragment(1) instanceof ProfileFragment) ||
                (fragmentManager.getTopFragment(1) == null)) {
            LoginFragment loginFragment = new LoginFragment();
            fragmentManager.resetTab(1, loginFragment);
        }

        if (forceShowDonateFragmentInDonateTab) {
            TitheEnvelopeFragment donationFragment = new TitheEnvelopeFragment();
            fragmentManager.resetTab(0, donationFragment);
        } else {
            if (isDonateFragmentInBackStack) {
                fragmentManager.popUntilSize(0, 2);
            } else if (fragmentManager.getTabSize(0) > 1) {
                Fragment fragment = fragmentManager.getFragmentAt(0, 0);
                // The root fragment is flagged before the pop, so the flag is already set when
                // that fragment becomes visible again.
                if (fragment instanceof TitheEnvelopeFragment) {
                    ((TitheEnvelopeFragment) fragment).setSaveOnResume(true);
                }
                fragmentManager.popToRoot(0);
            }
        }

        // The title, subtitle and back button are refreshed only after every stack change, so they
        // match the final stacks.
        fragmentManager.updateSubtitle();
        fragmentManager.updateTitle();
        fragmentManager.updateBackButton();
        fragmentManager.refreshCurrentTab();
    }

    public static void setForceRefreshDonationsList(@Nullable Context context, boolean isAccepted) {
        // Each force-refresh flag is stored under its own key from ApiConfig and reads back false
        // when it was never set.
        getPreferences(context).edit().putBoolean(ApiConfig.getForceRefreshNormalDonationsListKey(), isAccepted).apply();
    }

    public static boolean isForceRefreshDonationsList(@Nullable Context context) {
        return getPreferences(context).getBoolean(ApiConfig.getForceRefreshNormalDonationsListKey(), false);
    }

    public static void setForceRefreshProfile(@Nullable Context context, boolean isEnabled) {
        getPreferences(context).edit().putBoolean(ApiConfig.getForceRefreshProfileKey(), isEnabled).apply();
    }

    public static boolean isForceRefreshProfile(@Nullable Context context) {
        return getPreferences(context).getBoolean(ApiConfig.getForceRefreshProfileKey(), false);
    }

    public static void setForceRefreshRecurringDetails(@Nullable Context context, boolean isEnabled) {
        getPreferences(context).edit().putBoolean(ApiConfig.getForceRefreshRecurringDonationDetailsKey(), isEnabled).apply();
    }

    public static boolean isForceRefreshRecurringDetails(@Nullable Context context) {
        return getPreferences(context).getBoolean(ApiConfig.getForceRefreshRecurringDonationDetailsKey(), false);
    }

    public static void setForceRefreshRecurringList(@Nullable Context context, boolean isEnabled) {
        getPreferences(context).edit().putBoolean(ApiConfig.getForceRefreshRecurringDonationsListKey(), isEnabled).apply();
    }

    public static boolean isForceRefreshRecurringList(@Nullable Context context) {
        return getPreferences(context).getBoolean(ApiConfig.getForceRefreshRecurringDonationsListKey(), false);
    }

    public static Spanned toSpanned(String input) {
        // On API 24 (N) and later, the legacy parsing mode is passed explicitly; older releases
        // use the one-argument overload, which has that behaviour.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? android.text.Html.fromHtml(input, android.text.Html.FROM_HTML_MODE_LEGACY) : android.text.Html.fromHtml(input);
    }

    public static int dpToPx(int dp, @Nullable Context context) {
        Context ctx = (context == null) ? App.getAppContext() : context;
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 rather than 4.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static void hideKeyboard(Activity activity) {
        // The method does nothing when no view has focus, since a window token is needed to hide
        // the keyboard.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that is still connecting also counts as available.
        return ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()));
    }

    /**
     * Codes not listed, including 2xx and 3xx, give an empty string rather than a generic message.
     */
    public static String httpErrorMessage(int httpErrorCode) {
        String rv = "";

        switch (httpErrorCode) {
            case 400:
                rv = App.getAppContext().getString(R.string.http_400);
                break;
            case 401:
                rv = App.getAppContext().getString(R.string.http_401);
                break;
            case 402:
                rv = App.getAppContext().getString(R.string.http_402);
                break;
            case 403:
                rv = App.getAppContext().getString(R.string.http_403);
                break;
            case 404:
                rv = App.getAppContext().getString(R.string.http_404);
                break;
            case 406:
                rv = App.getAppContext().getString(R.string.http_406);
                break;
            case 415:
                rv = App.getAppContext().getString(R.string.http_415);
                break;
            case 422:
                rv = App.getAppContext().getString(R.string.http_422);
                break;
            case 423:
                rv = App.getAppContext().getString(R.string.http_423);
                break;
            case 500:
                rv = App.getAppContext().getString(R.string.http_500);
                break;
            case 501:
                rv = App.getAppContext().getString(R.string.http_501);
                break;
            case 502:
                rv = App.getAppContext().getString(R.string.http_502);
                break;
            case 503:
                rv = App.getAppContext().getString(R.string.http_503);
                break;
            case 504:
                rv = App.getAppContext().getString(R.string.http_504);
                break;
            default:
                break;
        }

        return rv;
    }

    public static String formatMaskedNumber(boolean isCreditCard, @Nullable String firstDigits, @Nullable String lastDigits) {
        String mask = " **** **** ";

        // A card gets a third masked group: (true, "1234", "5678") gives "1234 **** **** ****
        // 5678".
        if (isCreditCard) {
            mask = " **** **** **** ";
        }

        // Example: (false, "1234", "5678") gives "1234 **** **** 5678". Without the first four
        // digits the result starts with the mask's space, and a null lastDigits is appended
        // as the text "null".
        return (firstDigits == null) ? mask + lastDigits : firstDigits + mask + lastDigits;
    }

    /**
     * Reads the error body, which OkHttp lets you read only once, and shows just the first error
     * as "title: detail". A null body, an empty error list or any parse failure falls back to
     * generic_error.
     */
    public static String getErrorMessage(Response response) {
        String message = App.getAppContext().getString(R.string.generic_error);
        try {
            ErrorMessageList errorMessageList = MiscUtils.fromJson(response.errorBody().string(), ErrorMessageList.class);

            if (errorMessageList != null) {
                message = errorMessageList.getErrors().get(0).getTitle() + ": " + errorMessageList.getErrors().get(0).getDetail();
            }
        } catch (Exception e) {
            message = App.getAppContext().getString(R.string.generic_error);
        }

        return message;
    }

    /**
     * Gives true only when location services are on and at least one of the coarse or fine
     * location permissions is granted.
     */
    public static boolean isLocationEnabled(@Nullable Context context) {
        if (context == null) {
            context = App.getAppContext();
        }
        boolean enabled = false;

        /* status */
        {
            int locationMode = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // If the setting is missing, locationMode stays 0, which equals
                    // LOCATION_MODE_OFF, so location is reported as disabled.
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

                enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            } else {
                // Before KitKat, location counts as on when any provider is listed as allowed.
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                enabled = !TextUtils.isEmpty(locationProviders);
            }
        }

        /* permissions*/
        {
            boolean hasCoarsePermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasFinePermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            enabled = enabled && (hasCoarsePermissions || hasFinePermissions);
        }

        return enabled;
    }

    public static String formatLongDate(String inputDate) {
        // The output gives the full weekday name, the abbreviated month, a two-digit day and the
        // year, all in US English.
        return MiscUtils.reformatDate(inputDate, "EEEE, MMM dd, yyyy");
    }

    public static String formatAmount(double amount) {
        // The US locale fixes the separators whatever the device locale is, and both fraction
        // settings force exactly two decimals: 1234.5 gives "1,234.50".
        DecimalFormat usFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        usFormat.setMaximumFractionDigits(2);
        usFormat.setMinimumFractionDigits(2);

        return usFormat.format(amount);
    }

    public static String reformatDate(String inputDate, String newFormat) {
        String rv = "";

        // A null input gives "", a string shorter than ten characters comes back unchanged, and
        // text that does not parse gives "".
        if (inputDate == null) {
            return rv;
        }

        if (inputDate.length() < 10) {
            return inputDate;
        }

        SimpleDateFormat rootFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat targetFormat = new SimpleDateFormat(newFormat, Locale.US);

        Date date;
        try {
            // Only the first ten characters are parsed as yyyy-MM-dd, so any time or zone part of
            // a timestamp is ignored.
            date = rootFormat.parse(inputDate.substring(0, 10));
            rv = targetFormat.format(date);
        } catch (ParseException ignored) {
        }

        return rv;
    }

    public static String getErrorMessage(Throwable throwable) {
        String rv = "";

        if (throwable == null) {
            return rv;
        }

        // The localized message is preferred, and the plain message is used only when that is
        // null. If both are null, the result is "".
        String localizedMessage = throwable.getLocalizedMessage();
        if (localizedMessage != null) {
            return localizedMessage;
        }

        String message = throwable.getMessage();
        if (message != null) {
            return message;
        }

        return rv;
    }

    public static String formatError(ErrorMessage error) {
        String rv = "";

        if (error == null) {
            return rv;
        }

        String title = error.getTitle();
        String detail = error.getDetail();

        // A title and a detail give "Invalid -- Amount required."; with only a detail the result
        // begins with " -- ", and with neither it stays "".
        if ((title != null) && (!title.equals(""))) {
            rv += title;
        }
        if ((detail != null) && (!detail.equals(""))) {
            rv += " -- " + detail;
        }

        rv = ensureSentence(rv);

        return rv;
    }

    public static SharedPreferences getPreferences(@Nullable Context context) {
        Context ctx = (context == null) ? App.getAppContext() : context;
        // Every setting in this class shares this one private file, so keys must not collide.
        return ctx.getSharedPreferences("org.adventist.giving", Context.MODE_PRIVATE);
    }

    public static String getDonateFragmentStatus(@Nullable Context context) {
        // A missing status reads back as "".
        return getPreferences(context).getString(ApiConfig.getDonateFragmentStatusKey(), "");
    }

    public static void setDonateFragmentStatus(@Nullable Context context, String userId) {
        getPreferences(context).edit().putString(ApiConfig.getDonateFragmentStatusKey(), userId).apply();
    }

    public static void setSavedChurchId(@Nullable Context context, String token) {
        getPreferences(context).edit().putString(ApiConfig.getSavedChurchIdKey(), token).apply();
    }

    public static void setAccessToken(@Nullable Context context, String token) {
        getPreferences(context).edit().putString(ApiConfig.getAccessTokenKey(), token).apply();
    }

    public static String getSavedChurchId(@Nullable Context context) {
        return getPreferences(context).getString(ApiConfig.getSavedChurchIdKey(), "");
    }

    public static String getAccessToken(@Nullable Context context) {
        return getPreferences(context).getString(ApiConfig.getAccessTokenKey(), "");
    }

    public static boolean isTokenExpired(@Nullable Context context) {
        String accessToken = getAccessToken(context);
        // A missing or empty token counts as expired without looking at the stored times.
        if ((accessToken == null) || (accessToken.equals(""))) {
            return true;
        }

        SharedPreferences prefs = getPreferences(context);
        // Both values are read as seconds; if neither was stored they are 0, so the token counts
        // as expired.
        long created = prefs.getLong("TokenCreatedAt", 0L);
        long expiry = prefs.getLong("TokenExpiresIn", 0L);

        long now = System.currentTimeMillis() / 1000;

        // For example, created 1000 and expiresIn 3600 give 4600, and the token counts as expired
        // once the current epoch second passes 4600.
        return (created + expiry) < now;
    }

    /**
     * Null and empty strings are returned unchanged. Otherwise a period is added unless the text
     * already ends in '.', '?' or '!', so "Failed" gives "Failed." and "Why?" stays as it is.
     */
    public static String ensureSentence(String message) {
        if ((message == null) || (message.equals(""))) {
            return message;
        }

        if (!message.endsWith(".") && !message.endsWith("?") && !message.endsWith("!")) {
            message += ".";
        }

        return message;
    }

    /**
     * A new Gson is built on each call. Any parse exception is logged and turned into null, and
     * Gson itself returns null for null or empty input, so callers must check the result for null.
     */
    public static <T> T fromJson(String jsonResponse, Class<T> jsonClass) {
        T rv = null;

        try {
            Gson gson = new Gson();
            rv = gson.fromJson(jsonResponse, jsonClass);
        } catch (Exception e) {
            Log.d("AG", e.getLocalizedMessage());
        }

        return rv;
    }

    /**
     * Takes a reflective Type, for example one from a TypeToken for a generic list, and casts the
     * result to T without a check.
     */
    public static <T> T fromJsonType(String jsonResponse, Type jsonClass) {
        T rv = null;

        try {
            Gson gson = new Gson();
            rv = gson.fromJson(jsonResponse, jsonClass);
        } catch (Exception e) {
            Log.d("AG", e.getLocalizedMessage());
        }

        return rv;
    }

    /**
     * Tries three forms in turn: a list of errors, then a single error object, then the HTTP
     * status message. A null response, a null error body or a read failure gives "".
     */
    public static String getErrorDetails(@Nullable Response response) {
        String rv = "";

        if (response == null) {
            return rv;
        }

        try {
            if (response.errorBody() == null) {
                return rv;
            }

            String content = response.errorBody().string();

            ErrorMessageList errorMessageList = fromJson(content, ErrorMessageList.class);
            if (errorMessageList != null) {
                List<ErrorMessage> errors = errorMessageList.getErrors();
                for (int i = 0; i < errors.size(); i += 1) {
                    // A newline is added only when earlier text exists, so two errors give "A --
                    // x.\nB -- y." with no leading line break.
                    if (rv.length() > 0) {
                        if (i > 0) {
                            rv += "\n";
                        }
                    }
                    rv += formatError(errors.get(i));
                }
            } else {
                ErrorMessage error = fromJson(content, ErrorMessage.class);
                if (error != null) {
                    rv += formatError(error);
                } else {
                    // format the raw response, since we couldn't parse out the error message(s)
                    rv = ensureSentence(response.message());
                }
            }
        } catch (IOException e) {
            return "";
        }

        return rv;
    }

    /**
     * Maps the API's frequency keys to English labels; an unknown key is returned as it is, and
     * null gives "".
     */
    public static String frequencyLabel(@Nullable String sourceFrequency) {
        if (sourceFrequency == null) {
            return "";
        }

        if (sourceFrequency.equals("weekly")) {
            return "Weekly";
        } else if (sourceFrequency.equals("biweekly")) {
            return "Every two weeks";
        } else if (sourceFrequency.equals("semimonthly")) {
            return "Twice a month";
        } else if (sourceFrequency.equals("monthly")) {
            return "Monthly";
        } else if (sourceFrequency.equals("bimonthly")) {
            return "Every two months";
        } else if (sourceFrequency.equals("quarterly")) {
            return "Quarterly";
        } else if (sourceFrequency.equals("yearly")) {
            return "Yearly";
        }

        return sourceFrequency;
    }

    private static X509TrustManager getSystemTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        // Initialising with a null KeyStore makes the factory use the platform's default CA
        // certificates.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // OkHttp needs an X509TrustManager that matches the socket factory, so anything else here
        // is rejected with an exception.
        if (trustManagers.length == 0 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    /**
     * Uses the API base URL from ApiConfig.
     */
    public static <T> T createService(Class<T> objClass) {
        return createRetrofitService(objClass, ApiConfig.getApiBaseUrl());
    }

    /**
     * A new OkHttpClient and Retrofit are built on every call, so services created separately
     * share no connection pool. On API 21 and lower, the TLS-configured client gets no
     * ConnectivityInterceptor, while the fallback and newer-API clients get one and keep OkHttp's
     * default timeouts.
     */
    public static <T> T createRetrofitService(Class<T> objClass, String baseUrl) {
        OkHttpClient client = null;

        if(Build.VERSION.SDK_INT <= 21){
            try {
                // Create an SSL Socket Factory, to force usage of TLS 1.2
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null arguments mean the default key managers, trust managers and random source.
                sslContext.init(null, null, null);
                TlsSocketFactory NoSSLv3Factory = new TlsSocketFactory(sslContext.getSocketFactory());
                // OkHttp works through this list, from TLS 1.2/1.1, to the broader compatible
                // spec, to CLEARTEXT, which also lets plain http base URLs be used with this
                // client.
                ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1)
                        .build();

                List<ConnectionSpec> connectionSpecs = new ArrayList<>();
                connectionSpecs.add(connectionSpec);
                connectionSpecs.add(ConnectionSpec.COMPATIBLE_TLS);
                connectionSpecs.add(ConnectionSpec.CLEARTEXT);

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.sslSocketFactory(NoSSLv3Factory, getSystemTrustManager());
                builder.connectionSpecs(connectionSpecs);
                builder.followRedirects(true);
                builder.followSslRedirects(true);
                builder.retryOnConnectionFailure(true);
                // The explicit cast picks the Cache overload, and null turns off response caching.
                builder.cache((Cache) null);

                builder.connectTimeout(5, TimeUnit.SECONDS);
                builder.readTimeout(5, TimeUnit.SECONDS);
                builder.writeTimeout(5, TimeUnit.SECONDS);

                client = builder.build();
            } catch (Exception ex) {
                Log.d("NAD-AG", "Tried to enable TLS 1.2 and failed! Will try without it...\n\nException: [" + ex.getClass() + "] " + ex.getMessage());
                MiscUtils.logStackTrace(ex);
                MiscUtils.logCrashlytics("Tried to enable TLS 1.2 and failed! Will try without it...");
                MiscUtils.recordException(ex);
            }

            // A failure during TLS setup leaves client null, so a plain client is built here
            // instead.
            if(client == null){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.addInterceptor(new ConnectivityInterceptor(App.getAppContext()));
                client = builder.build();
            }

        } else {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new ConnectivityInterceptor(App.getAppContext()));
            client = builder.build();
        }

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(baseUrl);
        retrofitBuilder.client(client);
        // Request and response bodies are converted with a default Gson, the same library the
        // fromJson helpers use.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(objClass);
    }
}
