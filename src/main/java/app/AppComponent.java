package app;

import app.reader.ContentManager;

/**
 * The application object's part that the program's components ask for: PlanDatabase casts the
 * application context to it.
 */
public interface AppComponent {
	DatabaseComponent getDatabaseComponent();

	/**
	 * The manager that DatabaseComponent's loadPlan hands each plan to.
	 */
	ContentManager getContentManager();
}
