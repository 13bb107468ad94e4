/*
 * Base fragment that forwards create, view, save, start and stop callbacks to FragmentBinder, so
 * annotated fields are injected, restored, saved and bound at the matching stage.
 */
package bindui.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bindui.binders.FragmentBinder;

public class UIFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentBinder.onCreate(this, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns null when the class has no ContentView annotation, and the fragment then has no
		// view, so onViewCreated is not called.
		return FragmentBinder.onCreateView(this, inflater);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentBinder.onSaveInstanceState(this, outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FragmentBinder.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FragmentBinder.onStop(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    FragmentBinder.onViewCreated(this, view);
	}
	
	protected FragmentManager getActivityFragmentManager(){
		// getActivity() is null while the fragment is detached, so call this only while it is
		// attached.
		return getActivity().getSupportFragmentManager();
	}
	
}
