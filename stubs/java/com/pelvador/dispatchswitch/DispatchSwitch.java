/*
 * Stand-in for the unavailable dispatch switch of the SDK player (com.pelvador.dispatchswitch):
 * only the members this app calls. It picks a play address out of dispatch data and tells its
 * delegate; it does not switch lines by itself while playing.
 *
 * Dispatch data (what the dispatch address answers; a default address list has the same form):
 *
 *   {"code":200,"msg":"","data":{
 *       "same":    {"rtmp_url":"rtmp://...","httpflv_url":"http://...","hls_url":"http://...",
 *                   "rtmp_subtitle_url":"rtmp://..."},
 *       "720p":    {...},
 *       "480p":    {...},
 *       "360p":    {...},
 *       "a":       {...},
 *       "916crop": {...}}}
 *
 * - The keys of "data" are resolutions (com.pelvador.player.Constants.Rate DPI_*), in the order
 *   they are offered. Each holds play addresses keyed by stream type (Constants.Rate RTMP_URL,
 *   FLV_URL, HLS_LIVE_URL, ..., and the "_subtitle" forms LocalDispatch asks for). The stream-type
 *   key "*" answers any stream type.
 * - The envelope may be left out: an object without "data" is taken as the resolution map itself.
 *   A "code" other than 200 makes the answer unusable.
 * - Text that is not a JSON object is taken as one original-resolution ("same") address for every
 *   stream type.
 *
 * Choice of address: the asked resolution and stream type; a "_subtitle" stream type falls back
 * to its plain form; a missing resolution falls back to "same", then to the first resolution
 * offered. In the no-switch original-resolution model the asked resolution is kept: its own
 * address if the data has one, otherwise the original ("same") one.
 *
 * The delegate is called on the thread of the call that caused it (Start's caller, or the thread
 * that hands in the dispatch data).
 */
package com.pelvador.dispatchswitch;

import android.text.TextUtils;

import com.pelvador.player.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchSwitch {

    private static final String DPI_ORIGINAL = "same";
    private static final String ANY_STREAM_TYPE = "*";
    private static final String SUBTITLE = "_subtitle";
    private static final int MODEL_DEFAULT = 0;

    private DispatchSwitchDelegate delegate;
    private int model = MODEL_DEFAULT;

    // resolution -> (stream type -> address); null until usable data is set
    private Map<String, Map<String, String>> data;
    private boolean started = false;
    private boolean fetching = false;
    private boolean deleted = false;

    private String askedDpi = "";
    private String askedStreamType = "";
    private String currentDpi = "";
    private String currentUrl = "";
    private List<String> offered = new ArrayList<>();

    private int lastEvent;
    private String lastEventArgs = "";

    public DispatchSwitch() {
    }

    public synchronized void SetDelegate(DispatchSwitchDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @param model a PelvaDorDispatchSwitchModel value; any other value is the default model
     */
    public synchronized void Init(int model) {
        this.model = model;
    }

    /**
     * Plays the resolution and stream type asked. Without data yet the delegate is asked for it
     * (OnDispatchWithUrl with GetDispatchUrl; without a dispatch address GetDefaultPlayUrls is the
     * data), and the start goes on when SetDispatchData hands it in.
     */
    public synchronized void Start(String dpi, String streamType) {
        if (deleted) {
            return;
        }
        askedDpi = dpi == null ? "" : dpi;
        askedStreamType = streamType == null ? "" : streamType;
        started = true;
        if (data != null) {
            startWithData();
            return;
        }
        if (fetching || delegate == null) {
            return;
        }
        String dispatchUrl = delegate.GetDispatchUrl();
        if (!TextUtils.isEmpty(dispatchUrl)) {
            fetching = true;
            delegate.OnDispatchWithUrl(dispatchUrl);
            return;
        }
        SetDispatchData(delegate.GetDefaultPlayUrls());
    }

    /**
     * Takes the dispatch answer (or the default address list after a failed fetch). Unusable text
     * is replaced by the delegate's GetDefaultPlayUrls when that has any; if nothing is usable the
     * data stays unset, so the next Start asks again, and a running start reports
     * EVENT_NO_STREAM.
     */
    public synchronized void SetDispatchData(String text) {
        if (deleted) {
            return;
        }
        fetching = false;
        Map<String, Map<String, String>> parsed = parse(text);
        if (parsed == null && delegate != null) {
            String defaults = delegate.GetDefaultPlayUrls();
            if (!TextUtils.isEmpty(defaults) && !defaults.equals(text)) {
                parsed = parse(defaults);
            }
        }
        data = parsed;
        if (!started) {
            return;
        }
        if (data == null) {
            noStream();
            return;
        }
        startWithData();
    }

    /**
     * Ends the start; a running start tells the delegate OnStopPlay. The data is kept.
     */
    public synchronized void Stop() {
        boolean wasStarted = started;
        started = false;
        fetching = false;
        if (wasStarted && delegate != null && !deleted) {
            delegate.OnStopPlay();
        }
    }

    /**
     * Forgets the data, the model and what was asked and chosen, so the next Start fetches again.
     */
    public synchronized void Reset() {
        data = null;
        model = MODEL_DEFAULT;
        started = false;
        fetching = false;
        askedDpi = "";
        askedStreamType = "";
        currentDpi = "";
        currentUrl = "";
        offered = new ArrayList<>();
        lastEvent = 0;
        lastEventArgs = "";
    }

    /**
     * Releases the switch: after this it ignores every call and calls no delegate.
     */
    public synchronized void DeleteDispatchSwitch() {
        Reset();
        delegate = null;
        deleted = true;
    }

    /**
     * The player's latest event, kept and reported by PushMsgInfo.
     */
    public synchronized void SetPlayEvent(int event, String args) {
        lastEvent = event;
        lastEventArgs = args == null ? "" : args;
    }

    /**
     * The original-resolution ("same") address for the stream type asked last, "" if none.
     */
    public synchronized String GetOriginalUrl() {
        String url = address(DPI_ORIGINAL, askedStreamType);
        return url == null ? "" : url;
    }

    /**
     * Reports the switch's state to the delegate as OnPlayEvent(EVENT_STREAM_MSG, json) with
     * dispatch_url, dpi, stream_type, url, resolutions, buffer_sec, last_event and last_event_args.
     */
    public synchronized void PushMsgInfo() {
        if (deleted || delegate == null) {
            return;
        }
        JSONObject info = new JSONObject();
        try {
            info.put("dispatch_url", nonNull(delegate.GetDispatchUrl()))
                    .put("dpi", currentDpi)
                    .put("stream_type", askedStreamType)
                    .put("url", currentUrl)
                    .put("resolutions", new JSONArray(offered))
                    .put("buffer_sec", delegate.GetBufferTimeSec())
                    .put("last_event", lastEvent)
                    .put("last_event_args", lastEventArgs);
        } catch (JSONException e) {
            return;
        }
        delegate.OnPlayEvent(Constants.Event.EVENT_STREAM_MSG, info.toString());
    }

    private void startWithData() {
        if (delegate == null) {
            return;
        }
        String dpi;
        String url;
        if (model == PelvaDorDispatchSwitchModel.kPelvaDorNoSwitchOriginalResolutionModel.getValue()) {
            dpi = askedDpi;
            url = address(askedDpi, askedStreamType);
            if (url == null) {
                url = address(DPI_ORIGINAL, askedStreamType);
            }
            offered = new ArrayList<>();
            offered.add(dpi);
        } else {
            offered = offeredResolutions(askedStreamType);
            if (offered.contains(askedDpi)) {
                dpi = askedDpi;
            } else if (offered.contains(DPI_ORIGINAL)) {
                dpi = DPI_ORIGINAL;
            } else if (!offered.isEmpty()) {
                dpi = offered.get(0);
            } else {
                dpi = askedDpi;
            }
            url = address(dpi, askedStreamType);
        }
        if (url == null) {
            noStream();
            return;
        }
        currentDpi = dpi;
        currentUrl = url;
        delegate.OnSupportResolutions(new JSONArray(offered).toString());
        delegate.OnStartWithUrl(url, dpi);
    }

    private void noStream() {
        currentDpi = "";
        currentUrl = "";
        if (delegate != null) {
            delegate.OnPlayEvent(Constants.Event.EVENT_NO_STREAM, "no play address for " + askedDpi + "/" + askedStreamType);
        }
    }

    private List<String> offeredResolutions(String streamType) {
        List<String> list = new ArrayList<>();
        if (data != null) {
            for (String dpi : data.keySet()) {
                if (address(dpi, streamType) != null) {
                    list.add(dpi);
                }
            }
        }
        return list;
    }

    /**
     * The address for a resolution and stream type, the plain form standing in for a "_subtitle"
     * one; null if none.
     */
    private String address(String dpi, String streamType) {
        if (data == null || dpi == null) {
            return null;
        }
        Map<String, String> urls = data.get(dpi);
        if (urls == null) {
            return null;
        }
        String url = urls.get(streamType);
        if (TextUtils.isEmpty(url) && streamType != null && streamType.contains(SUBTITLE)) {
            url = urls.get(streamType.replace(SUBTITLE, ""));
        }
        if (TextUtils.isEmpty(url)) {
            url = urls.get(ANY_STREAM_TYPE);
        }
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * @return the resolution map, or null when the text gives no address
     */
    private static Map<String, Map<String, String>> parse(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return null;
        }
        String trimmed = text.trim();
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (!trimmed.startsWith("{")) {
            Map<String, String> urls = new LinkedHashMap<>();
            urls.put(ANY_STREAM_TYPE, trimmed);
            result.put(DPI_ORIGINAL, urls);
            return result;
        }
        JSONObject resolutions;
        try {
            JSONObject json = new JSONObject(trimmed);
            if (json.has("code") && json.optInt("code") != 200) {
                return null;
            }
            resolutions = json.has("data") ? json.optJSONObject("data") : json;
        } catch (JSONException e) {
            return null;
        }
        if (resolutions == null) {
            return null;
        }
        Iterator<String> dpis = resolutions.keys();
        while (dpis.hasNext()) {
            String dpi = dpis.next();
            JSONObject streams = resolutions.optJSONObject(dpi);
            if (streams == null) {
                continue;
            }
            Map<String, String> urls = new LinkedHashMap<>();
            Iterator<String> types = streams.keys();
            while (types.hasNext()) {
                String type = types.next();
                String url = streams.optString(type);
                if (!TextUtils.isEmpty(url)) {
                    urls.put(type, url);
                }
            }
            if (!urls.isEmpty()) {
                result.put(dpi, urls);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public enum PelvaDorDispatchSwitchModel {
        kPelvaDorNoSwitchOriginalResolutionModel(1);

        private final int value;

        PelvaDorDispatchSwitchModel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface DispatchSwitchDelegate {
        void OnStartWithUrl(String url, String dpi);

        void OnDispatchWithUrl(String url);

        void OnStopPlay();

        void OnSupportResolutions(String resolutions);

        void OnPlayEvent(int event, String args);

        String GetDispatchUrl();

        String GetDefaultPlayUrls();

        int GetBufferTimeSec();
    }
}
