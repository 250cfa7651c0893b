// Stand-in for the old AdMob SDK (not on Maven Central): what an ad listener is told about.
package com.google.ads;

public interface Ad {
}
