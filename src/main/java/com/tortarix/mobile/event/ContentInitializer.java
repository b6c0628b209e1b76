/*
 * Starts content setup on an existing backend EventBus. call() creates a fresh Processor, posts
 * ContentNode.initApp to the UI thread, then registers the configured event-to-slot mapping on the
 * same bus.
 */
package com.tortarix.mobile.event;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.TortarixConfig;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.content.ContentNode;

public class ContentInitializer {

	Application app;

	public ContentInitializer(Application application) {
		app = application;
	}

	public class ContentInitializeBlock implements Runnable {

		Application app;
		EventBus eventBus;
		Processor asyncProcessor;

		public ContentInitializeBlock(Application app,EventBus eventBus,Processor asyncProcessor) {
			this.app = app;
			this.eventBus = eventBus;
			this.asyncProcessor = asyncProcessor;
		}

		@Override
		public void run() {
			ContentNode.initApp(app, eventBus, asyncProcessor);
		}

	};

	public void call() {
		// The bus must already exist when this runs; EventCoreLooper.run creates its bus before it
		// calls call().
		EventBus eventBus = app.getBackendEventLooper().getEventBus();
		Processor asyncProcessor = new Processor();
		// From a non-UI thread runOnUiThread only queues the block, so the AppInitializer below
		// may register slots before initApp runs.
		app.runOnUiThread(new ContentInitializeBlock(app, eventBus, asyncProcessor));
		
		//Init application mapper;
		new AppInitializer(eventBus, TortarixConfig.self.getApplicationEventMapper()).init();	
	}

}
