/*
 * Process-wide holder of SDK settings: the service params, the per-module params and the raw
 * ExternalSDK entries. readXmlConfig loads MRGService.xml from the app assets and expects the root
 * MRGService element to hold the Options section followed by the ExternalSDK section. saveSettings
 * later persists the service params as encoded JSON in shared preferences.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MRGSSettings {

    private static final MRGSSettings DEFAULT = new MRGSSettings();
    private static final String TAG = MRGSSettings.class.getSimpleName();

    @NonNull
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    /**
     * Null until a successful Options parse or a setOptions call, and saveSettings does nothing
     * while it is null.
     */
    private MRGServiceParams serviceParams;
    /**
     * Keyed by each params object's class, so a later entry of the same class replaces the earlier
     * one.
     */
    private final Map modulesParams = new HashMap();
    private Map xmlParams = new HashMap();

    MRGSSettings() {
    }

    /**
     * True only if the whole file parsed. A missing asset surfaces as IOException and is logged at
     * debug level, other failures are logged as errors, and both return false.
     */
    public boolean readXmlConfig(@NonNull Context ctx, @Nullable String applicationId, @Nullable String clientSecret) {
        boolean result = false;
        String xmlFileName = "MRGService.xml";
        try {
            InputStream stream = ctx.getAssets().open(xmlFileName);
            result = parse(stream, applicationId, clientSecret);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + xmlFileName + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + xmlFileName + " other error - " + e.getMessage());
        }
        return result;
    }

    private boolean parse(@NonNull InputStream is, @Nullable String applicationId, @Nullable String clientSecret)
            throws XmlPullParserException, IOException {
        boolean success = false;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();

        Reader in = new InputStreamReader(is);
        parser.setInput(in);

        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "MRGService");
            // Moves to the Options start tag that the options deserializer requires.
            parser.nextTag();

            serviceParams = OptionsXmlDeserializer.newInstance(applicationId, clientSecret).deserialize(parser);
            // Options deserializing ends on its end tag, so this moves to the ExternalSDK start
            // tag.
            parser.nextTag();
            // If this section fails, serviceParams has already been replaced while success stays
            // false and xmlParams keeps its old value.
            xmlParams = ExternalSDKDeserializer.newInstance().deserialize(parser);
            success = true;
        } catch (Exception e) {
            MRGSLog.error(e);
            //noinspection ChainedMethodCall
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", e.getLocalizedMessage());
        } finally {
            // Always close the asset stream
            is.close();
        }
        return success;
    }

    @Nullable
    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    public void setOptions(@NonNull MRGServiceParams params) {
        serviceParams = params;
    }

    @NonNull
    public Map getExtSdkOptions() {
        // Returns the map itself, so entries added later by setExtSdkOptions are visible to anyone
        // holding it.
        return modulesParams;
    }

    /**
     * Null or empty lists are ignored and null elements are skipped; each element must be an
     * MRGSModuleParams, or the cast in the loop throws ClassCastException.
     */
    public void setExtSdkOptions(@Nullable List modules) {
        if (modules == null || modules.isEmpty()) {
            return;
        }

        for (MRGSModuleParams params : (List<MRGSModuleParams>) modules) {
            if (params != null) {
                modulesParams.put(params.getClass(), params.copy());
            }
        }
    }

    @NonNull
    public Map getXmlParams() {
        return xmlParams;
    }

    /**
     * Serializes the params to JSON, encodes the bytes with the fixed key, Base64-encodes the
     * result and stores it under service_params. apply writes asynchronously, and a JSONException
     * is only logged.
     */
    public void saveSettings(@NonNull Context ctx) {
        if (serviceParams == null) {
            return;
        }

        try {
            String pasteboardEncryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            byte[] content = serviceParams.toJson().toString().getBytes();
            byte[] encodedData = MRGS.encode(content, pasteboardEncryptString.getBytes());
            String serializedParams = Base64.encodeToString(encodedData, Base64.DEFAULT);
            ctx.getSharedPreferences("MRGService", Context.MODE_PRIVATE)
                    .edit()
                    .putString("service_params", serializedParams)
                    .apply();
        } catch (JSONException e) {
            MRGSLog.d("MRGService#saveSettings: "+e);
        }
    }
}
