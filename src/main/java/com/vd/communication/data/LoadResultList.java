package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The targets a generator produces from a loaded model.
 */
@XmlRootElement
public class LoadResultList {

	/**
	 * Starts empty, so a document without entries gives an empty list, not null.
	 */
	public List<LoadResult> loadResult = new ArrayList<LoadResult>();

	public static class LoadResult {
		/** the path of the target, relative to its generator */
		public String target;
	}
}
