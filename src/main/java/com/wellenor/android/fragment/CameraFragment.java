/*
 * An empty Fragment subclass with no fields, views or overridden lifecycle methods.
 */
package com.wellenor.android.fragment;

import android.app.Fragment;

public class CameraFragment extends Fragment {
}
