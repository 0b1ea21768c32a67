package com.apptimize;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wo implements ImageSource, SessionManager {

    static final String u;
    final String v;
    final String f;
    final ad a;
    final String i;
    private final String n;
    private final ConfigStore t;
    private final EventRecorder b;
    private final Experiment q;
    final Experiment syncTask;
    final AtomicReference<Date> lastSyncDate;
    SdkContext d;
    private final w0<JSONObject> s;
    JsonEventListener h;
    private boolean g;
    private boolean l;
    private boolean j;
    private boolean c;
    private boolean k;
    private boolean e;
    private boolean m;
    // When non-zero, handlers fall through to the following checks instead of returning.
    public static int r;
    private static final String[] w;

    static {
        // Encoded string table, decoded in place with a repeating five-value XOR key.
        String[] table = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < table.length; index++) {
            char[] chars = table[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 67;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            table[index] = new String(chars).intern();
        }
        w = table;
        u = wo.class.getSimpleName();
    }

    public wo(String appKey, String userId, String environment, String configName, RequestSender requestPerformer, ConfigStore t, SdkContext d, boolean j, boolean k, boolean m) {
        int flag = r;
        this.lastSyncDate = new AtomicReference<>(new Date());
        this.s = new w0<>(10);
        this.g = false;
        this.l = true;
        this.c = false;
        this.e = false;
        this.v = appKey;
        this.i = userId;
        this.f = environment;
        this.n = configName;
        this.a = new ad(configName, requestPerformer, new l7(this), d);
        this.t = t;
        this.b = d.getEventRecorder();
        this.d = d;
        this.j = j;
        this.k = k;
        this.m = m;
        this.q = q();
        this.syncTask = i();
        t.addListener(new hx(this));
        if (flag != 0) {
            Counter.count++;
        }
    }

    public synchronized void g() {
        l();
    }

    private synchronized void b(boolean ready) {
        this.g = ready;
    }

    private synchronized boolean p() {
        return this.g;
    }

    public void a(ActionFactory respHeadersProcessor) {
        respHeadersProcessor.resolve(new ActivityLifecycleListener(this));
    }

    public void setCommandListener(JsonEventListener commandListener) {
        this.h = commandListener;
    }

    public long a(Date apptimizeTime) {
        Logger.logDebug(u, w[62] + this.lastSyncDate.get().getTime() + w[61] + apptimizeTime.getTime());
        if (apptimizeTime.after(this.lastSyncDate.get())) {
            setEnabled(true);
            return apptimizeTime.getTime();
        }
        return this.lastSyncDate.get().getTime();
    }

    synchronized void setEnabled(boolean enabled) {
        Logger.logDebug(u, w[0] + enabled);
        this.l = enabled;
        if (enabled) {
            f();
            if (r == 0) {
                return;
            }
        }
        l();
    }

    public synchronized void c(boolean suspended) {
        if (this.j == suspended) {
            return;
        }
        this.j = suspended;
        if (suspended) {
            f();
            if (r == 0) {
                return;
            }
        }
        l();
    }

    public synchronized void setRecordingEnabled(boolean active) {
        if (this.k == active) {
            return;
        }
        this.k = active;
        if (active) {
            l();
            if (r == 0) {
                return;
            }
        }
        f();
    }

    public synchronized void h() {
        this.c = true;
        f();
    }

    private void f() {
        this.a.b();
    }

    private synchronized void l() {
        if (this.c) {
            return;
        }
        if (this.j) {
            return;
        }
        if (this.l) {
            return;
        }
        if (!this.k) {
            return;
        }
        // The pause notice is only logged once.
        if (!this.e) {
            String format = String.format(w[58], this.f);
            Logger.logInfoForced(u, format);
            if (this.m) {
                a(w[60]);
            }
            Logger.logInfo(u, w[59] + this.n);
            this.e = true;
        }
        this.a.d();
    }

    // Dispatches an incoming message according to its type field.
    public void a(JSONObject msg, SdkContext config) {
        int flag = r;
        String type = msg.optString(w[20]);
        if (type == null) {
            Logger.logError(u, w[4]);
            this.a.g();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[29])) {
            this.t.restore();
            if (this.h == null) {
                return;
            }
            this.h.onClear();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[28])) {
            a(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[1])) {
            d(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[23])) {
            n();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[9])) {
            return;
        }
        if (type.equals(w[2])) {
            if (this.b != null) {
                this.b.flush();
                if (flag == 0) {
                    return;
                }
            }
            this.q.track(w[17], 0L, new Object[0]);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[5])) {
            if (this.h == null) {
                Logger.logError(u, w[21]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.onEventSent(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[3])) {
            if (this.h == null) {
                Logger.logError(u, w[33]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.onEventFailed(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[24])) {
            if (this.h == null) {
                Logger.logError(u, w[15]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.onEventQueued(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[25])) {
            if (this.h == null) {
                Logger.logError(u, w[8]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.onConfigUpdated(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[31])) {
            if (this.h == null) {
                Logger.logError(u, w[6]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.onStateChanged(msg);
            this.h.onClear();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[16])) {
            b(true);
            Apptimize.handleEnabled();
            o();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[13])) {
            if (this.h == null) {
                Logger.logError(u, w[18]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.onErrorDetail(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[10])) {
            try {
                ApptimizeConfig parsed = (ApptimizeConfig) JsonAction.fromJson(msg.getJSONObject(w[19]), config);
                this.t.preview(parsed, new HashSet<Long>());
                a(parsed.getListeners(), new LoadOptions(null, null, null, null, null, 0, -1));
                return;
            } catch (ConfigException e2) {
                Logger.logErrorThrowable(u, w[27], e2);
                return;
            } catch (JSONException e3) {
                Logger.logErrorThrowable(u, w[12], e3);
                if (flag == 0) {
                    return;
                }
            }
        }
        if (type.equals(w[26])) {
            k();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[34])) {
            if (msg.optInt(w[22]) == 8) {
                h();
                String errorMessage = "";
                if (!ad.DEFAULT_URL.equals(this.a.e())) {
                    errorMessage = w[32] + this.a.e();
                }
                Logger.logErrorForced(u, w[7] + errorMessage + w[30]);
                if (flag == 0) {
                    return;
                }
            }
            Logger.logWarning(u, w[11] + msg);
            this.a.g();
            if (flag == 0) {
                return;
            }
        }
        Logger.logWarning(u, w[14] + msg);
        this.a.g();
    }

    public void j() {
        this.b.flush();
    }

    public boolean a() {
        return this.a.f();
    }

    public void c(JSONObject message) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(w[75], w[78]);
            jSONObject.put(w[76], message);
            this.a.a(jSONObject);
        } catch (JSONException e2) {
            Logger.logErrorThrowable(u, w[77], e2);
        }
    }

    public void b(JSONObject message) {
        if (p()) {
            c(message);
            if (r == 0) {
                return;
            }
        }
        this.s.a(message);
    }

    private void o() {
        int flag = r;
        for (JSONObject queued : this.s.a()) {
            c(queued);
            if (flag != 0) {
                break;
            }
        }
    }

    public void a(JSONObject data) {
        try {
            String string = data.getString(w[39]);
            String prefix = w[40];
            Logger.logInfo(u, prefix + string);
        } catch (JSONException e2) {
            Logger.logErrorThrowable(u, w[41], e2);
        }
    }

    private void d(JSONObject command) {
        throw new UnsupportedOperationException(w[57]);
    }

    private void n() {
        this.t.restore();
    }

    public void a(String experimentName, Enrollment variant, Map<String, Object> actionToCounts) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[68], w[67]);
            jSONObject.put(w[70], experimentName);
            jSONObject.put(w[66], variant.getKey());
            jSONObject.put(w[69], new JSONObject(actionToCounts));
            c(jSONObject);
        } catch (JSONException e3) {
            Logger.logError(u, w[65]);
        }
    }

    public void a(String userID) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[35], w[38]);
            jSONObject.put(w[36], userID);
            b(jSONObject);
        } catch (JSONException e3) {
            Logger.logError(u, w[37]);
        }
    }

    public void a(long time) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[42], w[45]);
            jSONObject.put(w[46], time);
            b(jSONObject);
            Apptimize.logMessage(w[43]);
        } catch (JSONException e2) {
            Logger.logError(u, w[44]);
        }
    }

    public void a(List<Enrollment> experiments, LoadOptions suppressedExperiments) {
        int flag = r;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[48], w[50]);
            JSONArray jSONArray = new JSONArray();
            for (Enrollment experiment : experiments) {
                Long id = experiment.getId();
                if (id == null && flag == 0) {
                    continue;
                }
                jSONArray.put(new ud(this, id, experiment, suppressedExperiments));
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(w[49], jSONArray);
            c(jSONObject);
        } catch (JSONException e7) {
            Logger.logError(u, w[47]);
        }
    }

    public void k() {
        int flag = r;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[54], w[53]);
            JSONArray jSONArray = new JSONArray();
            for (String key : this.t.getVars().keySet()) {
                jSONArray.put(key);
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(w[51], jSONArray);
            this.a.a(jSONObject);
        } catch (JSONException e4) {
            Logger.logError(u, w[52]);
        }
    }

    public void m() {
        int flag = r;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[73], w[72]);
            JSONArray jSONArray = new JSONArray();
            for (ApptimizeVar variable : this.t.getVars().values()) {
                String name = variable.getName();
                Object value = this.t.getVariableValue(name);
                jSONArray.put(new l0(this, variable, name, value));
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(w[71], jSONArray);
            this.a.a(jSONObject);
        } catch (JSONException e2) {
            Logger.logError(u, w[74]);
        }
    }

    private Experiment i() {
        Experiment task = null;
        try {
            task = new LoaderFactory(this).bind(w[63], wo.class.getDeclaredMethod("", Date.class)).build(this.d.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.logErrorThrowable(u, w[64], e);
        }
        return task;
    }

    private Experiment q() {
        Experiment timer = null;
        try {
            timer = new LoaderFactory(this).bind(w[55], wo.class.getDeclaredMethod("")).build(this.d.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.logErrorThrowable(u, w[56], e);
        }
        return timer;
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {
    }
}
