/*
 * Carries one study's and user's values for a command execution, mostly through plain
 * lowercase-named getters and setters. The other getters derive their values on each call: the
 * user split at '@', a group name and a security ID from web service clients looked up by the root
 * URL, the host of that URL, a session number and a timestamp. OSActionProcess reads getrooturl
 * when it builds encrypted URLs.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class OsCommandExecutionInfoBean {

	/**
	 * Static and shared by all instances; geticasessionid increments it before use, so the first
	 * call returns "PACS-2".
	 */
	private static int icalaunchsessionnum = 1;
	private String patientname;
	private String patientid;
	private String ptidissuer;
	private String accessionnumber;
	private String studyinstanceuid;
	private String birthdate;
	private String sex;
	private String modality;
	private String date;
	private String status;
	private String studytime;
	private String referringphysiciansname;
	private String studydescription;
	private int width; 
	private int height;
	private String user;
	private String usernodomain;
	private String rooturl;

	public String getpatientname() {
		return patientname;
	}

	public void setpatientname(String patientName) {
		this.patientname = patientName;
	}

	public String getpatientid() {
		return patientid;
	}

	public void setpatientid(String patientID) {
		this.patientid = patientID;
	}

	public String getptidissuer() {
		return ptidissuer;
	}

	public void setptidissuer(String ptIDIssuer) {
		this.ptidissuer = ptIDIssuer;
	}

	public String getaccessionnumber() {
		return accessionnumber;
	}

	public void setaccessionnumber(String accessionNumber) {
		this.accessionnumber = accessionNumber;
	}

	public String getstudyinstanceuid() {
		return studyinstanceuid;
	}

	public void setstudyinstanceuid(String studyInstanceUID) {
		this.studyinstanceuid = studyInstanceUID;
	}

	public String getusernodomain() {
		String aUserNoDomain = getuser();
		if (aUserNoDomain.indexOf('@') >= 0)
		{
			String[] aSplit = aUserNoDomain.split("@");
			if (aSplit != null && aSplit.length > 0)
			{
				aUserNoDomain = aSplit[0];
			}
		}
		return aUserNoDomain;
	}

	public String getrooturl() {
		return rooturl;
	}

	public void setrooturl(String rootURL) {
		this.rooturl = rootURL;
	}

	public String getbirthdate() {
		return birthdate;
	}

	public void setbirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getsex() {
		return sex;
	}

	public void setsex(String sex) {
		this.sex = sex;
	}

	public String getmodality() {
		return modality;
	}

	public void setmodality(String modality) {
		this.modality = modality;
	}

	public String getdate() {
		return date;
	}

	public void setdate(String date) {
		this.date = date;
	}

	public String getuser() {
		return user;
	}

	public void setuser(String user) {
		this.user = user;
	}

	public String getstatus() {
		return status;
	}

	public void setstatus(String status) {
		this.status = status;
	}

	public String getstudytime() {
		return studytime;
	}

	public void setstudytime(String studyTime) {
		this.studytime = studyTime;
	}

	public String getreferringphysiciansname() {
		return referringphysiciansname;
	}

	public void setreferringphysiciansname(String referringPhysiciansName) {
		this.referringphysiciansname = referringPhysiciansName;
	}

	public String getstudydescription() {
		return studydescription;
	}

	public void setstudydescription(String studyDescription) {
		this.studydescription = studyDescription;
	}

	//Custom getters
	public String getdomain() {
		String aDomain = "";
		String aUser = getuser();
		if (aUser.indexOf('@') >= 0)
		{
			String[] aSplit = aUser.split("@");
			if (aSplit != null && aSplit.length > 1)
			{
				aDomain = aSplit[1];
			}
		}
		return aDomain;
	}

	//Methods
	public String getuserfirstgroup()
	{
		String aFirstGroup = "";
		String aRootUrl = getrooturl();
		AccessControlServiceClient anAccessControlService = WebServiceClientCache.getInstance().getAccessControlServiceClient(aRootUrl);
		try
		{
			List<GroupWS> aGroupList = anAccessControlService.getGroupsForCurrentUser();
			if (aGroupList != null && aGroupList.size() > 0)
			{
				aFirstGroup = aGroupList.get(0).getName();
			}
		}
		catch (Exception anException)
		{

		}
		return aFirstGroup;
	}

	/**
	 * Unlike getuserfirstgroup, any exception from the service reaches the caller.
	 */
	public String getsecurityid()
	{
		String aRootUrl = getrooturl();
		IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance().getIntegrationServiceClient(aRootUrl);
		String aSecurityId = anIntegrationService.createIntegrationSecurityId();
		return aSecurityId;
	}
	
	public int getwidth() {
		return width;
	}

	public void setwidth(int theWidth) {
		this.width = theWidth;
	}

	public int getheight() {
		return height;
	}

	public void setheight(int theHeight) {
		this.height = theHeight;
	}

	/**
	 * A malformed root URL prints its stack trace and yields an empty host.
	 */
	public String getserverhost() {
		String serverHost = "";
		try {
			URL serverUrl = new URL(getrooturl());
			serverHost = serverUrl.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return serverHost;
	}
	
	public String geticasessionid(){
		icalaunchsessionnum += 1;
		return "PACS-" + icalaunchsessionnum; 
	}

	/**
	 * Milliseconds since the epoch as a decimal string, new on each call.
	 */
	public String getcurrenttimestamp(){
		long currentTime = System.currentTimeMillis();
		String timeStr = String.valueOf(currentTime);
		return timeStr; 
	}
}
