package com.torlavex.dwa.web.jstl;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Copies a request attribute named by modelItemKey into the request attribute var.
 */
public class ModelTag extends SimpleTagSupport
{
	private String var;
	private String modelItemKey;

	@Override
	public void doTag()
	{
		JspContext jspContext = this.getJspContext();

		Object value = jspContext.getAttribute(this.var, PageContext.REQUEST_SCOPE);

		//Do not override existing variables
		if(null != value)
			return;
		
		value = jspContext.getAttribute(this.modelItemKey, PageContext.REQUEST_SCOPE);
		
		// A null model item is stored as null.
		jspContext.setAttribute(this.var, value, PageContext.REQUEST_SCOPE);
	}

	public void setVar(String var) {
		this.var = var;
	}

	public void setModelItemKey(String modelItemKey) {
		this.modelItemKey = modelItemKey;
	}

}
