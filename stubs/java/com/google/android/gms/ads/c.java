// Stand-in for the Play Services ad request (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public final class c {
}
