/*
 * Base activity that hands each lifecycle step to ActivityBinder, so annotated fields get their
 * layout, extras, services, views, observers and commands without per-activity code; it also keeps
 * the creation bundle for subclasses.
 */
package bindui.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import bindui.binders.ActivityBinder;

public class UIActivity extends FragmentActivity{
 private Bundle savedInstanceState;

 @Override
 public void onContentChanged() {
   super.onContentChanged();
   ActivityBinder.onContentChanged(this);
 }
 
 protected Bundle getSavedInstanceState(){
	 return savedInstanceState;
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
	 // Stored before super.onCreate, so the bundle is already readable while the superclass and
	 // the binder run.
	 this.savedInstanceState = savedInstanceState;
	 super.onCreate(savedInstanceState);

	 ActivityBinder.onCreate(this, savedInstanceState);
 }
 
 @Override
 protected void onStart() {
	 super.onStart();
	 ActivityBinder.onStart(this);
 }
 
 @Override
 protected void onStop() {
   super.onStop();
   ActivityBinder.onStop(this);
 }
 
}
