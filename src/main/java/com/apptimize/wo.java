package com.apptimize;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wo implements il {

    static final String u;
    final String v;
    final String f;
    final ad a;
    final String i;
    private final String n;
    private final pj t;
    private final ik b;
    private final lr q;
    final a_ o;
    final AtomicReference<Date> p;
    kc d;
    private final w0<JSONObject> s;
    qc h;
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

    public wo(String appKey, String userId, String environment, String configName, v requestPerformer, pj t, kc d, boolean j, boolean k, boolean m) {
        int flag = r;
        this.p = new AtomicReference<>(new Date());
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
        this.b = d.a();
        this.d = d;
        this.j = j;
        this.k = k;
        this.m = m;
        this.q = q();
        this.o = i();
        t.a(new hx(this));
        if (flag != 0) {
            cg.d++;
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

    public void a(r2 respHeadersProcessor) {
        respHeadersProcessor.a(new g(this));
    }

    public void a(qc commandListener) {
        this.h = commandListener;
    }

    public long a(Date apptimizeTime) {
        vv.b(u, w[62] + this.p.get().getTime() + w[61] + apptimizeTime.getTime());
        if (apptimizeTime.after(this.p.get())) {
            d(true);
            return apptimizeTime.getTime();
        }
        return this.p.get().getTime();
    }

    synchronized void d(boolean enabled) {
        vv.b(u, w[0] + enabled);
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

    public synchronized void a(boolean active) {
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
            vv.i(u, format);
            if (this.m) {
                a(w[60]);
            }
            vv.s(u, w[59] + this.n);
            this.e = true;
        }
        this.a.d();
    }

    // Dispatches an incoming message according to its type field.
    public void a(JSONObject msg, kc config) {
        int flag = r;
        String type = msg.optString(w[20]);
        if (type == null) {
            vv.q(u, w[4]);
            this.a.g();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[29])) {
            this.t.m();
            if (this.h == null) {
                return;
            }
            this.h.b();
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
                this.b.k();
                if (flag == 0) {
                    return;
                }
            }
            this.q.a(w[17]);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[5])) {
            if (this.h == null) {
                vv.a(u, w[21]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.c(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[3])) {
            if (this.h == null) {
                vv.a(u, w[33]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.a(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[24])) {
            if (this.h == null) {
                vv.a(u, w[15]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.d(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[25])) {
            if (this.h == null) {
                vv.a(u, w[8]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.e(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[31])) {
            if (this.h == null) {
                vv.a(u, w[6]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.f(msg);
            this.h.b();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[16])) {
            b(true);
            pb.b();
            o();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[13])) {
            if (this.h == null) {
                vv.a(u, w[18]);
                if (flag == 0) {
                    return;
                }
            }
            this.h.b(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(w[10])) {
            try {
                vm parsed = vm.b(msg.getJSONObject(w[19]), config);
                this.t.a(parsed);
                a(parsed.i(), new li(this.t.y(), this.t.D(), this.t.O(), this.t.N(), this.t.J(), hs.p(), -1));
                return;
            } catch (pu e2) {
                vv.l(u, w[27], e2);
                return;
            } catch (JSONException e3) {
                vv.l(u, w[12], e3);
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
                if (!u0.a().equals(this.a.e())) {
                    errorMessage = w[32] + this.a.e();
                }
                vv.n(u, w[7] + errorMessage + w[30]);
                if (flag == 0) {
                    return;
                }
            }
            vv.d(u, w[11] + msg);
            this.a.g();
            if (flag == 0) {
                return;
            }
        }
        vv.d(u, w[14] + msg);
        this.a.g();
    }

    public void j() {
        this.b.k();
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
            vv.j(u, w[77], e2);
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
            vv.p(u, prefix + string);
        } catch (JSONException e2) {
            vv.j(u, w[41], e2);
        }
    }

    private void d(JSONObject command) {
        throw new UnsupportedOperationException(w[57]);
    }

    private void n() {
        this.t.m();
    }

    public void a(String experimentName, y variant, Map<String, Object> actionToCounts) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[68], w[67]);
            jSONObject.put(w[70], experimentName);
            jSONObject.put(w[66], variant.getKey());
            jSONObject.put(w[69], new JSONObject(actionToCounts));
            c(jSONObject);
        } catch (JSONException e3) {
            vv.q(u, w[65]);
        }
    }

    public void a(String userID) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[35], w[38]);
            jSONObject.put(w[36], userID);
            b(jSONObject);
        } catch (JSONException e3) {
            vv.q(u, w[37]);
        }
    }

    public void a(long time) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[42], w[45]);
            jSONObject.put(w[46], time);
            b(jSONObject);
            sx.a(w[43]);
        } catch (JSONException e2) {
            vv.q(u, w[44]);
        }
    }

    public void a(List<ba> experiments, li suppressedExperiments) {
        int flag = r;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[48], w[50]);
            JSONArray jSONArray = new JSONArray();
            for (ba experiment : experiments) {
                Long id = experiment.a();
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
            vv.q(u, w[47]);
        }
    }

    public void k() {
        int flag = r;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[54], w[53]);
            JSONArray jSONArray = new JSONArray();
            for (String key : this.t.a(cw.c()).keySet()) {
                jSONArray.put(key);
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(w[51], jSONArray);
            this.a.a(jSONObject);
        } catch (JSONException e4) {
            vv.q(u, w[52]);
        }
    }

    public void m() {
        int flag = r;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(w[73], w[72]);
            JSONArray jSONArray = new JSONArray();
            Iterator iterator = n3.a().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String name = a7.a(variable);
                    Object value = a7.d(variable);
                    jSONArray.put(new l0(this, variable, name, value));
                    if (flag != 0) {
                        break;
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(w[71], jSONArray);
            this.a.a(jSONObject);
        } catch (JSONException e2) {
            vv.q(u, w[74]);
        }
    }

    private a_ i() {
        a_ task = null;
        try {
            task = new wb(this).a(w[63], wo.class.getDeclaredMethod("", Date.class)).a(this.d.b());
        } catch (NoSuchMethodException e) {
            vv.b(u, w[64], e);
        }
        return task;
    }

    private lr q() {
        lr timer = null;
        try {
            timer = new k8(this).a(w[55], wo.class.getDeclaredMethod("")).a(this.d.b());
        } catch (NoSuchMethodException e) {
            vv.b(u, w[56], e);
        }
        return timer;
    }

    @Override
    public long d() {
        return 0L;
    }

    @Override
    public void c() {
    }

    @Override
    public void b() {
    }

    @Override
    public void e() {
    }
}
