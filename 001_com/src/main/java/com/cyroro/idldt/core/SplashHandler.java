/*
 * Puts a progress bar on the startup splash shell when the SHOW_PROGRESS_ON_STARTUP preference is
 * set, and supplies one cached progress monitor whose beginTask and subTask calls each advance
 * that bar by one step. Monitor callbacks may arrive off the UI thread, so they run on the splash
 * display's thread, and update does nothing when the bar was never made or is disposed.
 */
package com.cyroro.idldt.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.splash.AbstractSplashHandler;

public class SplashHandler extends AbstractSplashHandler {
	
	IProgressMonitor monitor;
	ProgressBar progBar;
	/**
	 * Current bar position: it starts at 1, and each update raises it before showing it, so 12
	 * updates reach the maximum of 13.
	 */
	int i = 1;
	int TOTAL_WORK = 13;

	public SplashHandler() {
		super();
	}
	
	@Override
	public void init(Shell splash) {
		super.init(splash);

		boolean show = PlatformUI.getPreferenceStore().getBoolean("SHOW_PROGRESS_ON_STARTUP");
		if (!show) {
			return;
		}
		
		splash.setBackgroundMode(SWT.INHERIT_DEFAULT);

		Composite container = new Composite(splash, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLocation(0, 273);
		container.setSize(482, 22);

		progBar = new ProgressBar(container, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
		data.heightHint = 25;
		data.widthHint = 150;
		progBar.setLayoutData(data);
		progBar.setMaximum(TOTAL_WORK);
		progBar.setSelection(i);

		splash.layout(true, true);

	}
	
	public IProgressMonitor getBundleProgressMonitor() {
		if (monitor == null) {
			// Only beginTask and subTask are overridden, so every other monitor call does nothing,
			// as in NullProgressMonitor.
			monitor = new NullProgressMonitor() {
				@Override
				public void beginTask(String name, int totalWork) {
					getSplash().getDisplay().syncExec(new Runnable() {
						public void run() {
							update();
						}
					});
				}

				@Override
				public void subTask(String name) {
					if (getSplash().getDisplay().isDisposed())
						return;
					// On the display thread update runs directly; from any other thread, syncExec
					// blocks the caller until the UI thread has run it.
					if (Thread.currentThread() == getSplash().getDisplay().getThread()) {
						update();
					}
					else {
						getSplash().getDisplay().syncExec(new Runnable() {
							public void run() {
								update();
							}
						});
					}
				}
			};
		}
		return monitor;
	}

	void update() {
		// the progress bar only exists when progress display is enabled
		if (progBar != null && !progBar.isDisposed())
			progBar.setSelection(++i);
	}
	
}
