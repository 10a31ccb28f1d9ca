/*
 * Context that carries a correlation id, an initial data map and a result data map. All three
 * start null. The maps are stored and returned as the same objects, so a caller's changes to a map
 * show through the context.
 */
package ru.norrezo.wmsmobile.communication;

import java.util.Map;

import ru.norrezo.wmsmobile.common.BaseContext;

public class GetDataContext extends BaseContext {

	private String _correlationId;
	private Map<String, String> _initialData;
	private Map<String, String> _resultData;
	
	public String getCorrelationId(){
		return _correlationId;
	}
	
	public void setCorrelationId(String value){
		_correlationId = value;
	}

	public Map<String, String> getInitialData(){
		return _initialData;
	}
	
	public void setInitialData(Map<String, String> value){
		_initialData = value;
	}
	
	public Map<String, String> getResultData(){
		return _resultData;
	}
	
	public void setResultData(Map<String, String> value){
		_resultData = value;
	}
	
}
