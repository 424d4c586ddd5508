/*
 * Base for popups tied to a fragment: subclasses supply show, dismiss, canShow and priority logic,
 * while queuing goes through the shared PopupQueue singleton. The fragment is held weakly, so a
 * queued popup does not keep it alive.
 */
package app.popup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.bookshelf.FragmentPopup;

import java.lang.ref.WeakReference;

public abstract class FragmentWindow<T extends BaseFragment> implements FragmentPopup {

	public FragmentWindow(T fragment) {
		fragmentRef = new WeakReference<BaseFragment>(fragment);
	}
		
	private WeakReference<BaseFragment> fragmentRef;
	
	@Override
	abstract public void show();
	
    @Override
    abstract public void dismiss();
    
    @Override
    abstract public boolean canShow();
    
    @Override
    abstract public boolean isShowing();
    
    @Override
    abstract public int getPriority();

	@Override
	public void postShow() {
		PopupQueue.getInstance().postShow(this);
	}

	@Override
	public void postDismiss() {
		PopupQueue.getInstance().postDismiss(this);
	}
	
	@Override
	public T getFragment(){
		// Returns null once the fragment is collected; PopupQueue treats that as a signal to drop
		// this popup from its queue.
		return fragmentRef == null ? null : (T) fragmentRef.get();
	}

}
