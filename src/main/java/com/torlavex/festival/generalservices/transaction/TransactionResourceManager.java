package com.torlavex.festival.generalservices.transaction;

/**
 * The resource behind {@link GenericServiceTransactionManager}: it is told to write, commit or
 * discard the changes collected in a transaction context.
 */
public interface TransactionResourceManager {

	/**
	 * Writes the changes of the context to the repository, before the transaction is committed.
	 */
	void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;

	/**
	 * Makes the written changes of the context final.
	 */
	void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;

	/**
	 * Drops the changes of the context.
	 */
	void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;
}
