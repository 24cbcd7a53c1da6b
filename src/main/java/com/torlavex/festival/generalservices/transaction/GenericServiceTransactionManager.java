package com.torlavex.festival.generalservices.transaction;

import com.torlavex.festival.generalservices.logging.LogSystem;

import org.springframework.core.Ordered;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceHolderSupport;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A transaction manager that passes commit, rollback and pre-commit writes to a
 * TransactionResourceManager. Suspend and resume are not supported.
 */
public class GenericServiceTransactionManager extends AbstractPlatformTransactionManager {
	
    private static final long serialVersionUID = 1L;

    /**
     * This field is static, so the handler from the latest constructor call is shared by every
     * instance and by the synchronization adapter.
     */
    private static TransactionResourceManager transactionCallbackHandler;
	
	public GenericServiceTransactionManager(TransactionResourceManager transactionCallbackHandler) {
		super();
		// Each new instance replaces the shared handler and so changes the synchronization key for
		// all instances.
		GenericServiceTransactionManager.transactionCallbackHandler = transactionCallbackHandler;
		
		DefaultTransactionDefinition defOne = new DefaultTransactionDefinition();
		defOne.setPropagationBehavior( 
				TransactionDefinition.PROPAGATION_REQUIRED);
	}

	/**
	 * Return the key under which the transaction context is bound
	 * in the TransactionSynchronizationManager.
     * @return the transaction callback handler, used as the synchronization key
	 */
    public static Object getSynchronizationKey() {
        // The handler object itself is the key for binding the context on the thread. It is null
        // until a manager has been built.
        return transactionCallbackHandler;
    }
    
	/**
	 * Reuses the context bound to this thread, or makes a new one. A new context is not bound
	 * here; only doBegin binds it.
	 */
	private GenericServiceTransactionContext setCurrentTransactionContextIfRequired(GeneralTransactionObject generalTransactionObject){

		//get the context object
        GenericServiceTransactionContext transactionContext = (GenericServiceTransactionContext)TransactionSynchronizationManager.getResource( getSynchronizationKey()  );
        
        //create a new context if none is bound
        if( null == transactionContext ){
            transactionContext = new GenericServiceTransactionContext();
        }
        
        //set the resource holder
        generalTransactionObject.setResourceHolder( transactionContext );
        
        return transactionContext;
	}
	
	
	/**
	 * Return a transaction object for the current state of the thread.
	 * @return a transaction object for the current state of the thread
	 */
    @Override
	protected Object doGetTransaction() throws TransactionException {
	    LogSystem.trace( getClass(), "in doGetTransaction()" );
        //create a transaction object holding the current transaction context
	    GeneralTransactionObject generalTransactionObject = new GeneralTransactionObject();
        
	    setCurrentTransactionContextIfRequired( generalTransactionObject );
	    
	    //return obj
	    return generalTransactionObject;
	}

    
    @Override
    protected boolean isExistingTransaction(Object transaction) {
        GeneralTransactionObject generalTransactionObject = (GeneralTransactionObject)transaction;
        
        //is true if the resourceholder exists and the underlying transaction is active
        boolean existingTransaction =  ((generalTransactionObject.getResourceHolder() !=null  && generalTransactionObject.getResourceHolder().isTransactionActive())?true:false);
        LogSystem.trace( getClass(), "is existing transaction: created?:  {0}" ,  generalTransactionObject.getResourceHolder() !=null );
        if( generalTransactionObject.getResourceHolder() != null){
            LogSystem.trace( getClass(), "is existing transaction: active?: {0} " ,  generalTransactionObject.getResourceHolder().isTransactionActive());
        }
        return existingTransaction;
    }

	
	/**
	 * Begin a new transaction with semantics according to the given transaction definition.
	 * Does not have to care about applying the propagation behavior,
	 * as this has already been handled by this abstract manager.
	 * @param transaction the transaction object returned by doGetTransaction()
	 * @param definition a TransactionDefinition instance, describing propagation
	 * behavior, isolation level, timeout, etc.
	 */
	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {
		LogSystem.trace( getClass(), "AbstractPlatformTransactionManager has decided to initiate a new transaction" );
					
		GeneralTransactionObject generalTransactionObject = (GeneralTransactionObject)transaction;

	    GenericServiceTransactionContext transactionContext = setCurrentTransactionContextIfRequired(generalTransactionObject);
        
		LogSystem.trace( getClass(), "starting new transaction: {0}" , transactionContext );
		
		// Marking the context active before binding is what lets later isExistingTransaction calls
		// join this transaction.
		transactionContext.setTransactionActive(true);

		LogSystem.trace( getClass(), "activated transaction: {0}" , transactionContext );
		
		// Binding fails if a context is already bound under the key, because bindResource does not
		// allow two resources for one key.
		TransactionSynchronizationManager.bindResource( getSynchronizationKey(), transactionContext);
	}

	
    @Override
    protected DefaultTransactionStatus newTransactionStatus(TransactionDefinition definition, Object transaction, boolean newTransaction,
        boolean newSynchronization, boolean debug, Object suspendedResources) {
        
        DefaultTransactionStatus status = super.newTransactionStatus(definition, transaction, newTransaction,
            newSynchronization, debug, suspendedResources);
    
        return status;
    }

    

    /**
     * Prepare for commit. Registers the synchronization that writes the
     * pending changes before the commit takes place.
     * @param status object representing the transaction
     * @see #triggerBeforeCommit
     */
    @Override
    protected void prepareForCommit(DefaultTransactionStatus status){
        // A new adapter is registered on every commit, so beforeCommit writes pending changes
        // ahead of doCommit.
        TransactionSynchronizationManager.registerSynchronization(new LSCTransactionSynchronizationAdapter());
        
        super.prepareForCommit(status);
    }
    
    
    /**
     * Commit the given transaction, with regard to its status.
     * @param status the status representation of the transaction
     */
    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {

        GeneralTransactionObject generalTransactionObject = (GeneralTransactionObject)status.getTransaction();
         
        LogSystem.trace( getClass(), "committing transaction: {0}" , generalTransactionObject.getResourceHolder() );

		try{
            transactionCallbackHandler.commitChanges( generalTransactionObject.getResourceHolder() );
		}catch( Throwable t ){
			// Any failure, even an Error, comes back as TransactionSystemException, with the
			// original kept as the cause.
			throw new TransactionSystemException("Exception during commit", t);
		}
    }
    
    

    @Override
    protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        GeneralTransactionObject generalTransactionObject = (GeneralTransactionObject)status.getTransaction();
        
        LogSystem.trace( getClass(), "rollingback transaction: {0}" , generalTransactionObject.getResourceHolder() );

        try{
            transactionCallbackHandler.discardChanges( generalTransactionObject.getResourceHolder() );
        }catch( Throwable t ){
            throw new TransactionSystemException("Exception during rollback", t);
        }
    }


    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        GeneralTransactionObject generalTransactionObject = (GeneralTransactionObject)status.getTransaction();
        
        LogSystem.trace( getClass(), "setting rollbackonly on: {0}" , generalTransactionObject.getResourceHolder() );

        generalTransactionObject.setRollbackOnly();
    }

    
    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        GeneralTransactionObject generalTransactionObject = (GeneralTransactionObject)transaction;
        
        LogSystem.trace( getClass(), "cleaning up after transaction: {0}" , generalTransactionObject.getResourceHolder() );
        // Remove the transaction context from the thread.
        TransactionSynchronizationManager.unbindResource( getSynchronizationKey() );
        
        // The context is cleared after it is unbound, which resets its ResourceHolderSupport
        // state, including the rollback-only flag.
        generalTransactionObject.getResourceHolder().clear();
    }

    
	@Override
	protected Object doSuspend(Object transaction) {
		// Because of this, propagation that needs to suspend, such as REQUIRES_NEW or
		// NOT_SUPPORTED inside a transaction, ends in this exception.
		throw new IllegalStateException("Transaction suspension is not supported");
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		throw new IllegalStateException("Transaction resumption is not supported");
	}


    
    private static class GeneralTransactionObject implements SmartTransactionObject {

        private GenericServiceTransactionContext transactionContext = null;
        
        
        /* (non-Javadoc)
         * @see org.springframework.transaction.support.SmartTransactionObject#flush()
         */
        public void flush() {
            // Nothing to flush
        }

        /* (non-Javadoc)
         * @see org.springframework.transaction.support.SmartTransactionObject#isRollbackOnly()
         */
        @Override
        public boolean isRollbackOnly() {
            // Rollback-only is kept on the shared context, so every participant that joins sees
            // one flag.
            return getResourceHolder().isRollbackOnly();
        }

        /**
         * Marks the held transaction context as rollback-only.
         */
        public void setRollbackOnly() {
            getResourceHolder().setRollbackOnly();
        }

        public void setResourceHolder(GenericServiceTransactionContext transactionContext){
            this.transactionContext = transactionContext;
        }
        
        public GenericServiceTransactionContext getResourceHolder() {
            return transactionContext;
       } 
    }


    /**
     * ResourceHolderSupport implementation that tracks whether a transaction is active
     */
    public static class GenericServiceTransactionContext extends ResourceHolderSupport  {
        
        /**
         * State of active transaction.
         */
        private boolean transactionActive = false;
        /**
         * A random value used only to tell contexts apart in log output, for example "tx-0.4172".
         */
        private final double unique;
        
        public GenericServiceTransactionContext(){
            super();    
            unique = Math.random();
        }
        
        
        /**
         * Set whether there is an active transaction now.
         */
        public void setTransactionActive(boolean transactionActive) {
            this.transactionActive = transactionActive;
        }

        /**
         * Is there an active transaction now?
         */
        public boolean isTransactionActive() {
            return transactionActive;
        }
        
        @Override
        public String toString(){
            
            return "tx-"+unique;    
            
        }
        
    }

    
    public static class LSCTransactionSynchronizationAdapter extends TransactionSynchronizationAdapter implements Ordered{
        
        
        /**
         * Order of this synchronization relative to other registered synchronizations.
         */
        @Override
        public int getOrder(){
            // Order 100 puts this synchronization before others that have a higher order value.
            return 100;
        }
        
        @Override
        public void beforeCommit(boolean readOnly) {
            
            // Reads the context still bound on the thread. beforeCommit runs before
            // doCleanupAfterCompletion unbinds it.
            GenericServiceTransactionContext transactionContext = (GenericServiceTransactionContext)
                    TransactionSynchronizationManager.getResource( getSynchronizationKey() );
            
            try{
                transactionCallbackHandler.writeChanges( transactionContext );
            }catch( Throwable t ){
                throw new TransactionSystemException("Exception during commit", t);
            }
        }

    }
    
}
