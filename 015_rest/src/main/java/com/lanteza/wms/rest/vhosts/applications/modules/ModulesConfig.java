/*
 * Exposes one application's module list as a GET/PUT REST resource backed by the application's XML
 * file, and keeps the list ordered. On load, each module's order becomes its document position and
 * the list is sorted. On save, the list is sorted by the current order values and the vhost and
 * application names are read from variables. The applications info cache is then refreshed before
 * the base class writes. Membership, adding and removal all rely on ModuleConfig.equals, so a
 * module's identity is its class name.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "Modules")
@WMSDescription(text = "Application Modules", get = "Retrieves the list of Modules for the specified Application", put = "Updates the list of Modules for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/modules", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class ModulesConfig extends ApplicationConfigBase {

	/**
	 * XStream writes each entry as a repeated Module element with no wrapper. The xpath binding
	 * keys entries by their Name child, which fills the modulename placeholder in ModuleConfig's
	 * xpaths.
	 */
	@JsonProperty(value = "moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<ModuleConfig> modulesList = new ArrayList<ModuleConfig>();

	public ModulesConfig() {
		super();
	}

	public ModulesConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	public List<ModuleConfig> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<ModuleConfig> modulesList) {
		this.modulesList = modulesList;
	}

	/**
	 * Goes through ModuleConfig.equals, so a module with the same class name counts as present
	 * even if its other fields differ.
	 */
	public boolean contains(ModuleConfig module) {
		return modulesList.contains(module);
	}

	/**
	 * Matches class names ignoring case and scans the whole list. It returns false for a null list
	 * or a null className, since equalsIgnoreCase(null) is false.
	 */
	public boolean contains(String className) {
		boolean contains = false;
		if (modulesList != null) {
			for (ModuleConfig module : modulesList) {
				if (module.className != null)
					contains |= module.className.equalsIgnoreCase(className);
			}
		}
		return contains;
	}

	/**
	 * Removes the first entry whose class name equals the argument's, which may be a different
	 * instance.
	 */
	public boolean remove(ModuleConfig module) {
		return modulesList.remove(module);
	}

	/**
	 * A module whose class name is already listed is not added again. True is returned in both
	 * cases, so the result does not say whether an insert happened.
	 */
	public boolean add(ModuleConfig module) {
		if (modulesList.contains(module))
			return true;
		return modulesList.add(module);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean loadXMLNode(Node node, String xpathExpr) {
		boolean ret = super.loadXMLNode(node, xpathExpr);

		// number the modules in document order, then sort by that order
		if(ret) {
			// Renumbering from 0 replaces any Order values read from the XML. For example, modules
			// loaded as A, B, C get 0, 1, 2, and the sort keeps that sequence.
			int i = 0;
			Iterator<ModuleConfig> iterator = modulesList.iterator();

			while (iterator.hasNext()) {
				ModuleConfig config = iterator.next();
				config.setOrder(i++);
			}

			Collections.sort(modulesList);

		}
		return ret;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {		
		// Sorting first makes the written list follow the order values. For example, a module
		// added with 99 is placed after entries numbered 0 to n.
		Collections.sort(modulesList);
		
		// These fields are overwritten from variables so that the cache update and the base save
		// both use the same names.
		vhostName = getStringVariable(Severity.getChars(432 / 126, ""));
		appName = getStringVariable(Severity.getChars(27 * 43, ""));
	
		// The cache is refreshed before super.saveObject, so it is updated even if the write then
		// throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	/**
	 * Puts the vhost and application names under two variable keys and lets getUrl resolve the
	 * resource URL. The fetched object is then cast to this class.
	 */
	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity dataConfigLogin) {
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.valueOf("", 1046 / 159), vhostName);
		variables.put(Utils.valueOf("", -36 - 48), appName);

		return (ModulesConfig) ConfigBase.getObjectFromREST(getUrl(variables, ModulesConfig.class), ModulesConfig.class, dataConfigLogin);
	}

}
