// Stand-in for the Janrain Engage for Android SDK: no provider ever signs in.
package com.janrain.android.engage.types;

public class JRActivityObject {
}
