package zalderex.transfer.client.core;

/**
 * Receives the events of a filter run on a file before its transfer.
 */
public interface FilterListener
{
	void filterStarting(Object source, String filterName, Object filter);
	void filterStarted(Object source, String filterName, Object filter);
	void dataFiltered(long filteredData);
	void filterCompleted(Object source, String filterClass);
	void filterFailed(ClientException error);
}
