package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * This class is for handling shutdown operations for the DWA core application.
 *<br><br>
 * <p>This class, given ShutdownAware classes, waits for its own Application Context to close and then handles
 * the shutdown for the classes that implement the ShutdownAware interface</p>
 * <p>It also clears the log context and shuts down the LogSystem as the last shutdown operation</p>
 * @see DWAShutdownAware
 * @see LogSystem
 */
public class DWAShutdownHandler implements ApplicationListener<ContextClosedEvent>, ApplicationContextAware {    
  
  /**
   * The copy-on-write list of shut-down classes.
   */
  private List<DWAShutdownAware> shutdownAwareClasses = new CopyOnWriteArrayList<DWAShutdownAware>();

  /**
   * This object is used for synchronizing the event of the application context being closed
   */
  private Object synchronizeContextClose = new Object();

  private ApplicationContext applicationContext;
  
  
  /**
   * Constructor. 
   * @param shutdownAwareClasses  the list of classes that need to handle their own shutdown process.
   */
  	public DWAShutdownHandler(List<DWAShutdownAware> shutdownAwareClasses) {
		// Entries are copied into a copy-on-write list, so later changes to the caller's list have
		// no effect here.
		this.shutdownAwareClasses.addAll(shutdownAwareClasses);
	}
  
  /**
   * This method is used to add a class to the list of shutdown classes.
   * @param shutdownAware   the class to add to the list of classes.
   */

  public void addShutdownAwareClass(DWAShutdownAware shutdownAware){    	
	  shutdownAwareClasses.add(shutdownAware);
  }
  
  /**
   * This method is used to remove a class from the list of shutdown classes.
   * @param shutdownAware   the class to remove from the list of classes.
   */
  public void removeShutdownAwareClass(DWAShutdownAware shutdownAware){
    shutdownAwareClasses.remove(shutdownAware);
  }
  
	/**
	 * This method is called when the application context is closed. It expects
	 * one event as a parameter.
	 * 
	 * @param applicationEvent
	 *            the context closed event.
	 */
  @Override
  public void onApplicationEvent(ContextClosedEvent applicationEvent) {
	    // Spring publishes close events from child contexts as well; only the context this bean
	    // was given triggers shutdown.
	    if (applicationEvent.getApplicationContext().equals(this.applicationContext)) {
	      // Serialises concurrent close events so shutdown runs once at a time over the list.
	      synchronized (synchronizeContextClose) {
	        // A copy-on-write iterator works on a snapshot, so removing entries inside the loop
	        // cannot throw ConcurrentModificationException.
	        Iterator<DWAShutdownAware> iterator = shutdownAwareClasses.iterator();

	        while (iterator.hasNext()) {
	          DWAShutdownAware awareClass = iterator.next();
	          try {
	            LogSystem.info(this.getClass(), "Shutting down [" + AopUtils.getTargetClass(awareClass).getName() + "]");
	            // A failure in one class is logged and skipped so the remaining classes and the
	            // log shutdown still run.
	            awareClass.shutdown();
	          } catch (Exception exception) {
	            LogSystem.debug(this.getClass(),"Failure shutting down class [" + awareClass.getClass().getName() + "]");
	          }
	          // Removing each entry means a second close event finds an empty list and does not
	          // shut the classes down again.
	          removeShutdownAwareClass(awareClass);
	        }

	        // The log context is cleared and LogSystem shut down last so the shutdown steps above
	        // can still log.
	        PublicContextHolder.setLogContext(null);
	        LogSystem.shutdown();
	      }
	    }
	  }
	
	 /**
	  * Spring calls this before any event arrives; it stores the context that onApplicationEvent
	  * compares against.
	  */
	 public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		
	}
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	  
}
