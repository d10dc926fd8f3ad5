package com.google.android.gms.internal.fido;

import java.io.InputStream;
import java.util.List;

public final class q3_2 extends I_2 implements j0_2 {
    private static volatile q0_2 zzs;
    private static final M_2 zzl;
    static final q3_2 zzr;
    private int zzb;
    private boolean zzf;
    private long zzh;
    private u3_2 zzm;
    private boolean zzn;
    private boolean zzo;
    private n3_2 zzp;
    private boolean zzq;
    private j_2 zze;
    private String zzg;
    private O_2 zzi;
    private O_2 zzj;
    private L_2 zzk;

    private q3_2() {
        super();
        this.zze = j_2.v;
        this.zzg = "";
        this.zzi = v();
        this.zzj = v();
        this.zzk = u();
    }

    static {
        zzl = new o3_2();
        zzr = new q3_2();
        I_2.q(q3_2.class, zzr);
    }

    public static p3_2 X() {
        return (p3_2) q3_2.zzr.m();
    }

    public static q3_2 W(final InputStream inputStream, final w_2 extensionRegistry) throws T_2 {
        return (q3_2) I_2.y(q3_2.zzr, inputStream, extensionRegistry);
    }

    public static q3_2 Y() {
        return q3_2.zzr;
    }

    @Override
    protected final Object B(final int methodId, final Object firstArg, final Object secondArg) {
        switch (methodId - 1) {
            default: {
                throw null;
            }
            case 6: {
                // Lazily creates the shared parser with double-checked locking.
                q0_2 parser = q3_2.zzs;
                if (parser == null) {
                    synchronized (q3_2.class) {
                        parser = q3_2.zzs;
                        if (parser == null) {
                            parser = new G_2(q3_2.zzr);
                            q3_2.zzs = parser;
                        }
                    }
                }
                return parser;
            }
            case 5: {
                return q3_2.zzr;
            }
            case 4: {
                return new p3_2(null);
            }
            case 3: {
                return new q3_2();
            }
            case 2: {
                final Object[] array = {"", "", "", "", "", "", "", "", re.d(), "", "", "", "", ""};
                return I_2.s(q3_2.zzr, "", array);
            }
            case 0: {
                return (byte) 1;
            }
        }
    }

    public final boolean I() {
        return (this.zzb & 0x1) != 0x0;
    }

    public final j_2 J() {
        return this.zze;
    }

    public final boolean K() {
        return this.zzf;
    }

    public final String L() {
        return this.zzg;
    }

    public final long M() {
        return this.zzh;
    }

    public final List N() {
        return this.zzi;
    }

    public final List O() {
        return this.zzj;
    }

    public final List P() {
        return new N_2(this.zzk, q3_2.zzl);
    }

    public final boolean Q() {
        return (this.zzb & 0x10) != 0x0;
    }

    public final u3_2 R() {
        final u3_2 value = this.zzm;
        if (value == null) {
            return u3_2.K();
        }
        return value;
    }

    public final boolean S() {
        return this.zzn;
    }

    public final boolean T() {
        return this.zzo;
    }

    public final n3_2 U() {
        final n3_2 value = this.zzp;
        if (value == null) {
            return n3_2.J();
        }
        return value;
    }

    public final boolean V() {
        return this.zzq;
    }

    final void Z(final long value) {
        this.zzb |= 8;
        this.zzh = value;
    }
}
