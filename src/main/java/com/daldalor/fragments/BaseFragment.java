/*
 * Empty abstract supertype over the platform android.app.Fragment, extended by the ordering
 * screen.
 */
package com.daldalor.fragments;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {

}
