// Stand-in for the old AdMob SDK (not on Maven Central): an ad request, and why none was served.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode { NO_FILL }
}
