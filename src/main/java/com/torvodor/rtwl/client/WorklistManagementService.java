/*
 * Client for a worklist management server, reached over HTTP. Most methods build a URL from
 * serverURL with the WorklistsManagement helpers and post through HttpMessage, either with no body
 * or with an object encoded by MPSerializer, then turn the response text into definition objects
 * with MPDeserializer; failures are logged and rethrown as RuntimeException. One lock guards two
 * pieces of shared state: a dictionary that is refetched once it is more than 60 seconds old, and
 * a lazily built map of blocks by id that saveBlock and deleteBlock update after the server
 * confirms. Display helpers turn status and dimension ids into names through the dictionary, and
 * study associate/remove calls go as GET query strings to a separate page.
 */
package com.torvodor.rtwl.client;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.client.worklist.display.WorklistTreeModel;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.SimpleTimer;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.StatusDimension;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.definition.WorklistGroups;
import com.zennerel.worklist.definition.WorklistsManagement;
import com.zennerel.worklist.definition.WorklistsManagement.Action;
import com.zennerel.worklist.definition.WorklistsManagement.Param;
import com.zennerel.worklist.filter.StatusFilterItem;
import com.zennerel.worklist.message.WorklistRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Web services used for worklist content management.
 */
public class WorklistManagementService {

	private static final Logger logger = Logger.getLogger(WorklistManagementService.class);

	/**
	 * Base address for every request; associateRemoveStudy adds a trailing slash if one is
	 * missing, while the other methods pass it unchanged to the WorklistsManagement helpers.
	 */
	private final String serverURL;

	/**
	 * Null until the first successful load; replaced only by getDictionary, which holds the lock
	 * while doing so.
	 */
	private WorklistDictionary dictionary;
	/**
	 * Serializes dictionary reloads and every read or write of cachedBlockList, so the two caches
	 * share one monitor.
	 */
	private final Object lock = new Object();
	/**
	 * Measures the age of the loaded dictionary; it is reset only after a successful load, so a
	 * failed reload leaves the old age in place and the next call tries again.
	 */
	SimpleTimer itsLoaderTimer = new SimpleTimer();
	/**
	 * Null means not built yet; saveBlock and deleteBlock only patch it once getCachedBlock has
	 * built it.
	 */
	private HashMap<Integer, WorklistBlockDefinition> cachedBlockList = null;

	public WorklistManagementService(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Not forced, so a dictionary older than 60 seconds is still refetched here.
	 */
	public WorklistDictionary getDictionary() {
		return getDictionary(false);
	}

	/**
	 * Returns the loaded dictionary whatever its age and goes to the server only when nothing has
	 * been loaded yet.
	 */
	public WorklistDictionary getCachedDictionary() {
		if (dictionary == null) {
			return getDictionary();
		}
		return dictionary;
	}

	/**
	 * Reloads the dictionary when none is loaded, when forced, or when the loaded one is older than 60 seconds.
	 */
	public WorklistDictionary getDictionary(boolean isForcedReload) {

		synchronized (lock) {
			// Staleness is checked strictly: at 61 elapsed seconds the dictionary is reloaded, at
			// exactly 60 it is not.
			if (dictionary == null || isForcedReload || itsLoaderTimer.getElapsedSeconds() > 60)
				try {
					URL url = WorklistsManagement.getURL(serverURL, Action.GetDictionary);
					String encoded = HttpMessage.sendPost(url, null).getData();

					// The field is assigned only after deserialization succeeds, so on any
					// exception callers of getCachedDictionary keep seeing the previous
					// dictionary.
					dictionary = (WorklistDictionary) MPDeserializer.deserialize(encoded, WorklistDictionary.class);
					itsLoaderTimer.reset();
				}
				catch (Exception ex) {
					logger.error("Failed to retrieve the list of worklist block definitions.", ex);
					throw new RuntimeException(ex);
				}
		}
		return dictionary;
	}

	/**
	 * @param blockID the id of the block
	 * @return load the block from cache (lazy loading)
	 */
	public WorklistBlockDefinition getCachedBlock(int blockID) {
		WorklistBlockDefinition definition;
		synchronized (lock) {
			if (cachedBlockList == null) {
				HashMap<Integer, WorklistBlockDefinition> loaded = new HashMap<Integer, WorklistBlockDefinition>();
				// The full block list is fetched while the lock is held, so other threads needing
				// either cache wait for this round trip.
				WorklistBlockDefinition[] blocks = getBlocksShortForm(false);
				for (WorklistBlockDefinition block : blocks) {
					loaded.put(block.getBlockID(), block);
				}
				// The map is published only once it is completely filled; if the fetch throws, the
				// field stays null and the next call retries.
				cachedBlockList = loaded;
			}
			// Returns null for an id the server did not list.
			definition = cachedBlockList.get(blockID);
		}
		return definition;
	}

	/**
	 * @param isWorklistBlockOnly only retrieve worklist types or also work items?
	 * @return all registered worklist blocks.
	 */
	public WorklistBlockDefinition[] getBlocksShortForm(boolean isWorklistBlockOnly) {
		try {
			// Returns the server's list as is, without the sorting that getWorklistsSummary
			// applies.
			URL url = WorklistsManagement.getBlockListURL(serverURL, false, isWorklistBlockOnly);
			String encoded = HttpMessage.sendPost(url, null).getData();

			return (WorklistBlockDefinition[]) MPDeserializer.
				deserialize(encoded, WorklistBlockDefinition[].class);
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve the list of worklist block definitions.", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param blockID the id of the worklist block
	 * @return Get the worklist block description
	 */
	public WorklistBlockDefinition getBlock(int blockID) {
		try {
			URL url = WorklistsManagement.getBlockURL(serverURL, blockID);
			String encoded = HttpMessage.sendPost(url, null).getData();

			return (WorklistBlockDefinition) MPDeserializer.deserialize(encoded, WorklistBlockDefinition.class);
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve worklist block " + blockID, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates/modifies a worklist block.
	 *
	 * @param block the block to save (modify or create).
	 */
	public void saveBlock(WorklistBlockDefinition block) {
		try {
			// User and time are stamped on the caller's object before serialization, so the server
			// receives them and the caller sees them afterwards.
			block.setUpdateUser(AuthenticationUtils.getAuthenticatedUserName(serverURL));
			block.setUpdateTime(System.currentTimeMillis());
			URL url = WorklistsManagement.getURL(serverURL, Action.SaveBlock);
			String res = HttpMessage.sendPost(url, MPSerializer.serialize(block)).getData();
			// The response body must be a decimal id; any other text throws NumberFormatException,
			// which is wrapped in RuntimeException. For a new block this is how it gets its id.
			int blockID = Integer.parseInt(res);
            block.setBlockID(blockID);
        }
		catch (Exception ex) {
			logger.error("Failed to save worklist block", ex);
			throw new RuntimeException(ex);
		}
		// Runs only after the server call succeeded; the cache then holds the caller's own object
		// under the id just returned.
		synchronized (lock) {
			if (cachedBlockList != null) {
				cachedBlockList.put(block.getBlockID(), block);
			}
		}
	}

	/**
	 * Delete an existing worklist block.
	 *
	 * @param blockID the id of the block to delete.
	 */
	public void deleteBlock(int blockID) {
		try {
			URL url = WorklistsManagement.getURL(serverURL, Action.DeleteBlock, blockID);
			String res = HttpMessage.sendPost(url, null).getData();
			// Any response other than exactly "OK" counts as failure, and the server text becomes
			// the exception message.
			if (!"OK".equals(res)) {
				throw new RuntimeException(res);
			}
		}
		catch (Exception ex) {
			logger.error("Failed to delete worklist block " + blockID, ex);
			// Rethrown as is, so the server's text is not wrapped a second time.
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		}
		synchronized (lock) {
			if (cachedBlockList != null) {
				// The cache entry is dropped only after the server has confirmed the delete.
				cachedBlockList.remove(Integer.valueOf(blockID));
			}
		}
	}

	/**
	 * @param wlType - type of requested worklists. If null, then all
	 *               worklsts will be returned
	 * @return the list of registered worklists.
	 */
	public WorklistDefinition[] getWorklistsSummary(final WorklistDefinition.Type wlType,
		final boolean usersOnly, final boolean enabledOnly) {
		try {

			// A null type is passed through as null, which the javadoc describes as asking for
			// every worklist.
			URL url = WorklistsManagement.getWorklistSummaryURL(serverURL, wlType == null ? null : wlType.toString(), usersOnly,
				enabledOnly);

			String encoded = HttpMessage.sendPost(url, null).getData();
			WorklistDefinition[] worklistDefinitions = (WorklistDefinition[]) MPDeserializer.
				deserialize(encoded, WorklistDefinition[].class);
			// Sorted in place with WorklistComparator before returning, so callers get the order
			// the tree model uses.
			Arrays.sort(worklistDefinitions, new WorklistTreeModel.WorklistComparator());
			return worklistDefinitions;
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve the list of worklist.", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param id the id
	 * @return Returns the worklist short version(without work item definitions).
	 */
	public WorklistDefinition getWorklistSummary(final int id) {
		try {
			// The final false, set against true in getWorklist, is what selects the short form
			// without work item definitions.
			URL url = WorklistsManagement.getURL(serverURL, Action.GetWorklist, id, false);
			String encoded = HttpMessage.sendPost(url, null).getData();

			return (WorklistDefinition) MPDeserializer.deserialize(encoded, WorklistDefinition.class);
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve the worklist definition for id " + id, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param id the id
	 * @return the worklist.
	 */
	public WorklistDefinition getWorklist(final int id) {
		try {
			URL url = WorklistsManagement.getURL(serverURL, Action.GetWorklist, id, true);
			String encoded = HttpMessage.sendPost(url, null).getData();

			return (WorklistDefinition) MPDeserializer.deserialize(encoded, WorklistDefinition.class);
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve the worklist definition for id " + id, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param requestedIds the requested identifiers
	 * @return Returns requested worklists.
	 */
	public WorklistDefinition[] getWorklists(final List<Integer> requestedIds) {
		try {
			URL url = WorklistsManagement.getURL(serverURL, Action.GetListOfWorklists);
			final StringBuilder listOfWorklists = new StringBuilder();
			// Builds a comma-joined id list: [3, 7, 12] becomes "3,7,12". An empty list gives an
			// empty value, and a null list throws, which is wrapped like any other failure.
			for (final Integer worklistId : requestedIds) {
				if (listOfWorklists.length() > 0) {
					listOfWorklists.append(",");
				}
				listOfWorklists.append(worklistId);
			}
			final String urlParams = Param.ID + "=" + listOfWorklists.toString();
			// The ids go as a form-encoded POST body rather than in the URL.
			final String encoded = HttpMessage.sendRequest(url, urlParams, "application/x-www-form-urlencoded", "POST")
				.getData();
			return (WorklistDefinition[]) MPDeserializer.deserialize(encoded, WorklistDefinition[].class);
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve the worklist definition for id " + requestedIds, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param requestedIds the requested identifiers
	 * @return Returns requested worklist blocks.
	 */
	public WorklistBlockDefinition[] getWorklistBlocks(final List<Integer> requestedIds) {
		try {
			URL url = WorklistsManagement.getURL(serverURL, Action.GetListOfBlocks);
			// Same id encoding and request shape as getWorklists, but sent to the block list
			// action.
			final StringBuilder listOfWorklists = new StringBuilder();
			for (final Integer worklistId : requestedIds) {
				if (listOfWorklists.length() > 0) {
					listOfWorklists.append(",");
				}
				listOfWorklists.append(worklistId);
			}
			final String urlParams = Param.ID + "=" + listOfWorklists.toString();
			final String encoded = HttpMessage.sendRequest(url, urlParams, "application/x-www-form-urlencoded", "POST")
				.getData();
			return (WorklistBlockDefinition[]) MPDeserializer.deserialize(encoded, WorklistBlockDefinition[].class);
		}
		catch (Exception ex) {
			logger.error("Failed to retrieve the worklist definition for id " + requestedIds, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param request sends a worklist creation/modification request.
	 */
	public void sendRequest(WorklistRequest request) {
		try {
			URL url = WorklistsManagement.getURL(serverURL, Action.WorklistRequest);
			String content = MPSerializer.serialize(request);
			// The response body is ignored; only an exception from the transport signals failure.
			HttpMessage.sendPost(url, content);
            return;
        }
		catch (Exception ex) {
			logger.error("Worklist request failed, " + request, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
 * Creates/modifies a worklist.
 *
 * @param worklist the worklist to save (modify or create).
 */
public void saveWorklist(WorklistDefinition worklist) {
	try {
		// Stamped the same way as saveBlock, but there is no worklist cache, so nothing local is
		// updated.
		worklist.setUpdateUser(AuthenticationUtils.getAuthenticatedUserName(serverURL));
		worklist.setUpdateTime(System.currentTimeMillis());
		URL url = WorklistsManagement.getURL(serverURL, Action.SaveWorklist);
		String res = HttpMessage.sendPost(url, MPSerializer.serialize(worklist)).getData();
		// As in saveBlock, a non-numeric reply ends in a RuntimeException and the id is not set.
		int wlID = Integer.parseInt(res);
		worklist.setId(wlID);
	}
	catch (Exception ex) {
		logger.error("Failed to save worklist", ex);
		throw new RuntimeException(ex);
	}
}

/**
 * Associates a worklist to a Group.
 *
 * @param theWLGroups the worklist groups.
 *                         This object contains the parameters to associate with groups request.
 */
public void associateGroups(WorklistGroups theWLGroups) {
	try {
		URL url = WorklistsManagement.getURL(serverURL, Action.AssociateGroups);
		// The server reply is not inspected; only exceptions report failure.
		HttpMessage.sendPost(url, MPSerializer.serialize(theWLGroups));
	}
	catch (Exception ex) {
		logger.error("Failed to associate worklist to group", ex);
		throw new RuntimeException(ex);
	}
}

/**
 * @param wlID the worklist wlID
 * @return the associated groups to for the worklist
 */
public WorklistGroups getAssociatedGroups(final int wlID) {
	try {
		URL url = WorklistsManagement.getURL(serverURL, Action.GetAssociatedGroups, wlID);
		String encoded = HttpMessage.sendPost(url, null).getData();
		return (WorklistGroups) MPDeserializer.deserialize(encoded, WorklistGroups.class);
	}
	catch (Exception ex) {
		logger.error("Failed to retrieve associated groups to this worklist", ex);
		throw new RuntimeException(ex);
	}
}

/**
 * Delete an existing worklist.
 *
 * @param wlID         the id of the worklist to delete.
 * @param worklistType - type of worklist
 */
public void deleteWorklist(int wlID, final WorklistDefinition.Type worklistType) {
	try {
		// The type is sent as its string form, or as null when no type is given.
		URL url = WorklistsManagement.getURL(serverURL, Action.DeleteWorklist, wlID, worklistType == null ? null :
			worklistType.toString());
		String res = HttpMessage.sendPost(url, null).getData();
		if (!"OK".equals(res)) {
			throw new RuntimeException(res);
		}
	}
	catch (Exception ex) {
		logger.error("Failed to delete worklist " + wlID, ex);
		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}
		throw new RuntimeException(ex);
	}
}

/**
 * Linear scan of the dictionary statuses; an unknown id is returned unchanged as its own display
 * name. Each call may trigger a dictionary reload if the cached one is stale.
 */
public String getStatusDisplayName(String statusID) {
		for (StatusDef statusDef : getDictionary().getStatuses()) {
			if (statusDef.getId().equals(statusID))
				return statusDef.getName();
		}
		return statusID;
	}

	/**
	 * Matches on the numeric id and falls back to the fixed text "Unknown Dimension".
	 */
	public String getDimensionName(int dimID) {
		for (StatusDimension dim : getDictionary().getDimensions()) {
			if (dimID == dim.getId()) {
				return dim.getName();
			}
		}
		return "Unknown Dimension";
	}

	/**
	 * Example: item A with params ["x","y"] and item B with none give "NameA[x,y],NameB". Both a
	 * null array and an empty array give "".
	 */
	public String getStatusFilterDescription(StatusFilterItem[] items) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (StatusFilterItem item : items) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(getStatusDisplayName(item.getId()));

			String[] params = item.getParams();
			// Brackets are written only when there is at least one param, so an empty params array
			// adds nothing after the name.
			if (params != null && params.length > 0) {
				for (int i = 0; i < params.length; i++) {
					if (i == 0) {
						sb.append("[");
					}
					else {
						sb.append(",");
					}
					sb.append(params[i]);
				}
				sb.append("]");
			}
		}
		return sb.toString();
	}

	/**
	 * Sends an associate/remove order request to the management page and returns its response text.
	 */
	private String associateRemoveStudy(String action, int worklistId, String patientId, String ptIdIssuer,
		String patientName, String accession, String acctype, String reason, String sourceWorklistName,
		String targetWorklistName, String studyInstanceUid, String user)
		throws IOException {

		// Checks run before any network work: patient id and issuer are always required, "A" also
		// needs an accession and "S" a study instance UID.
		if (!"S".equals(acctype) && !"A".equals(acctype)) {
			throw new IllegalArgumentException("Order key must be either \"S\" or \"A\"!");
		}
		if (patientId == null || patientId.isEmpty()) {
			throw new IllegalArgumentException("Patient Id is missing!");
		}
		if (ptIdIssuer == null || ptIdIssuer.isEmpty()) {
			throw new IllegalArgumentException("Patient Id is missing!");
		}
		if ("A".equals(acctype) && (accession == null || accession.isEmpty())) {
			throw new IllegalArgumentException("Accession number is missing!");
		}
		if ("S".equals(acctype) && (studyInstanceUid == null || studyInstanceUid.isEmpty())) {
			throw new IllegalArgumentException("Accession number is missing!");
		}

		StringBuilder urls;
		String aServerURL = serverURL;

		aServerURL = aServerURL.endsWith("/") ? aServerURL : (aServerURL + "/");
		urls = new StringBuilder();
		// A null accession or study UID is sent as an empty value rather than being left out, and
		// a null user is encoded as the text from String.valueOf.
		urls.append(aServerURL).
			append("merge-management/WorklistAssociateRemoveOrders.jsp?").
			append("action=").append(action).
			append("&patientid=").append(URLEncoder.encode(patientId, "UTF-8")).
			append("&ptidissuer=").append(URLEncoder.encode(ptIdIssuer, "UTF-8")).
			append("&accession=").append(accession != null ? URLEncoder.encode(accession, "UTF-8") : "").
			append("&acctype=").append(acctype).
			append("&user=").append(URLEncoder.encode(String.valueOf(user), "UTF-8")).
			append("&studyinstanceuid=").append(studyInstanceUid != null ? studyInstanceUid : "").
			append("&worklistid=").append(worklistId);
		// Each of these optional fields is appended only when it is non-null, so the server sees
		// no key at all for a missing value.
		if (patientName != null) {
			urls.append("&patientname=").append(URLEncoder.encode(patientName));
		}
		if (reason != null) {
			urls.append("&reason=").append(URLEncoder.encode(reason));
		}
		if (sourceWorklistName != null) {
			urls.append("&sourceworklistname=").append(URLEncoder.encode(sourceWorklistName));
		}
		if (targetWorklistName != null) {
			urls.append("&targetworklistname=").append(URLEncoder.encode(targetWorklistName));
		}
// A plain GET with response caching off; getInputStream throws IOException for an HTTP error
// status, and that exception reaches the caller directly.
URL url = new URL(urls.toString());
HttpURLConnection conn = (HttpURLConnection) url.openConnection();
conn.setRequestMethod("GET");
conn.setDoInput(true);
conn.setDoOutput(false);
conn.setUseCaches(false); // Ignore cached results
StringBuilder buf = new StringBuilder();
BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
char[] buffer = new char[1024];
int bytesRead;
// Reads the whole reply in 1024-char chunks until read returns -1 at end of stream.
while ((bytesRead = reader.read(buffer)) > 0) {
	buf.append(buffer, 0, bytesRead);
}
return buf.toString();
	}

	/**
	 * Thin wrapper that differs from associateStudy only in sending the action "Remove".
	 */
	public String removeStudy(int worklistId, String patientId, String ptIdIssuer, String patientName,
		String accession, String acctype, String reason, String sourceWorklistName, String targetWorklistName,
		String studyInstanceUid, String user) throws IOException {
		return associateRemoveStudy("Remove", worklistId, patientId, ptIdIssuer, patientName, accession, acctype,
			reason,
			sourceWorklistName, targetWorklistName, studyInstanceUid, user);
	}

	/**
	 * Same validation and query string as removeStudy, with the action "Associate".
	 */
	public String associateStudy(int worklistId, String patientId, String ptIdIssuer, String patientName,
		String accession, String acctype, String reason, String sourceWorklistName, String targetWorklistName,
		String studyInstanceUid, String user) throws IOException {
		return associateRemoveStudy("Associate", worklistId, patientId, ptIdIssuer, patientName, accession, acctype,
			reason,
			sourceWorklistName, targetWorklistName, studyInstanceUid, user);
	}


}
