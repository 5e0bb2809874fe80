/*
 * JAXB root document listing projects, each repeated project element giving an id and a name.
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The projects on the server.
 */
@XmlRootElement
public class ProjectList {

	public List<Project> project = new ArrayList<Project>();

	public static class Project {
		public Long id;
		public String name;
	}
}
