// Stand-in for the legacy ad SDK's ad request: carries nothing.
package com.google.ads;

public class AdRequest {
}
