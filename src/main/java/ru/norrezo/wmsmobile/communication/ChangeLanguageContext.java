/*
 * Context that carries a code page string, null until setCodePage is called.
 */
package ru.norrezo.wmsmobile.communication;

import ru.norrezo.wmsmobile.common.BaseContext;

public class ChangeLanguageContext extends BaseContext {

	private String _codePage;
	
	public String getCodePage(){
		return _codePage;
	}
	
	public void setCodePage(String value){
		_codePage = value;
	}
	
}
