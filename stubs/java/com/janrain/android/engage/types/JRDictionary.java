// Stand-in for the Janrain Engage for Android SDK: no provider ever signs in.
package com.janrain.android.engage.types;

import java.util.HashMap;

public class JRDictionary extends HashMap<String, Object> {
}
