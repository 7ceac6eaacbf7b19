/*
 * Stand-in for the PACS server, which can't be had here: the UserProfileManagementService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.Facility;
import com.zennerel.pacs.services.Name;
import com.zennerel.pacs.services.Orderer;
import com.zennerel.pacs.services.OrdererPractice;
import com.zennerel.pacs.services.OrdererPracticeId;
import com.zennerel.pacs.services.OrdererReader;
import com.zennerel.pacs.services.OrdererReaderDto;
import com.zennerel.pacs.services.Practice;
import com.zennerel.pacs.services.Procedure;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.Specialty;
import com.zennerel.pacs.services.User;
import com.zennerel.pacs.services.UserCustomTag;
import com.zennerel.pacs.services.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.xml.datatype.XMLGregorianCalendar;

/** UserProfileManagementService: the user profiles "<login>.profile.<field>" of users.properties. */
public class StandInUserProfileManagement {
    /**
     * The log-in of a user at a workstation: the user's profile as getBasicUserProfileWithReaderLocationProperties builds
     * it, with the user's own reader locations alone (the ids of "<login>.profile.allReaderLocations.N.id" in
     * users.properties, those of profiles.properties) and its reading status; the matched location is the one of that
     * workstation, if the user has one.
     */
    public BasicUserProperties updateUserProperties(String theLogin, XMLGregorianCalendar theTime, Boolean theReadingStatus, String theHostName) throws IOException {
        BasicUserProperties aProfile = profile(theLogin, theHostName, true, true);
        aProfile.setReadingStatus(theReadingStatus);
        return aProfile;
    }

    /** The reading status, reader location and custom tag that each user set, by login (kept while the server runs). */
    private static final Map<String, Object[]> itsAvailability = new ConcurrentHashMap<String, Object[]>();

    /**
     * The user's profile for the Location and Availability dialog: the reader locations, facilities and custom
     * tags of profiles.properties (as the management screens keep them), with what the user set last; the matched
     * location is the one of theHostName when given, else the user's.
     */
    public BasicUserProperties getBasicUserProfileWithReaderLocationProperties(String theLogin, String theHostName, boolean theWithCustomTags) throws IOException {
        return profile(theLogin, theHostName, theWithCustomTags, false);
    }

    /** The profile of getBasicUserProfileWithReaderLocationProperties, with the user's own reader locations alone if theOwnLocations. */
    private BasicUserProperties profile(String theLogin, String theHostName, boolean theWithCustomTags, boolean theOwnLocations) throws IOException {
        BasicUserProperties aProfile = StandInData.bean(StandInServices.users(), theLogin + ".profile", BasicUserProperties.class);
        Object[] anAvailability = itsAvailability.getOrDefault(theLogin, new Object[3]);
        List<Integer> anOwnIds = new ArrayList<Integer>();
        aProfile.getAllReaderLocations().forEach(aLocation -> anOwnIds.add(aLocation.getId()));
        aProfile.setLogin(theLogin);
        aProfile.getAllReaderLocations().clear();
        aProfile.getAllReaderLocations().addAll(getAllReaderLocations());
        aProfile.getAllReaderLocations().removeIf(aLocation -> theOwnLocations && !anOwnIds.contains(aLocation.getId()));
        aProfile.getEligibleFacilities().addAll(getAllFacilities());
        aProfile.setReaderLocationsExists(!aProfile.getAllReaderLocations().isEmpty());
        aProfile.setReadingStatus((Boolean) anAvailability[0]);
        aProfile.setSelectedCustomTag((String) anAvailability[2]);
        if (theWithCustomTags) {
            getAllUserCustomTags().forEach(aTag -> aProfile.getUserCustomTagsList().add(aTag.getName()));
        }
        for (ReaderLocation aLocation : aProfile.getAllReaderLocations()) {
            if (theHostName == null ? aLocation.getId().equals(anAvailability[1]) : theHostName.equalsIgnoreCase(aLocation.getHostName())) {
                aProfile.setMatchedReaderLocation(aLocation);
                aProfile.setUserReaderLocation(aLocation.getId());
                aProfile.setUserReaderLocationName(aLocation.getName());
                aProfile.setUserReaderLocationHostName(aLocation.getHostName());
            }
        }
        return aProfile;
    }

    /** Keeps the user's reading status, reader location and custom tag (no exams to offload here). */
    public Boolean updateReadingStatusAndAvailability(Integer theReaderLocationId, boolean theReadingStatus, String theLogin, String theCustomTag, boolean theOffload) {
        itsAvailability.put(theLogin, new Object[] {theReadingStatus, theReaderLocationId, theCustomTag});
        return true;
    }

    /** @return the name of the reader location that the user's Confirm set last, null if none. */
    static String readerLocationName(String theLogin) throws IOException {
        Object aLocationId = itsAvailability.getOrDefault(theLogin, new Object[3])[1];
        return all("readerLocation", ReaderLocation.class).stream().filter(aLocation -> aLocation.getId().equals(aLocationId))
            .map(ReaderLocation::getName).findFirst().orElse(null);
    }

    public boolean canUserChangePassword(String theLogin) throws IOException {
        return Boolean.parseBoolean(StandInServices.users().getProperty(theLogin + ".canChangePassword"));
    }

    /** The profiles saved by the management screen, by login (kept while the server runs). */
    private static final Map<String, UserProfile> itsSavedProfiles = new ConcurrentHashMap<String, UserProfile>();

    /**
     * The saved profile of a user, else the one of users.properties ("<login>.firstName", "<login>.lastName"...,
     * "<login>.addresses.entry.N.key"), its address, phone and e-mail maps present even when empty, its custom tag
     * by the tag's name (the editor saves the tag's uuid), its reader location the one that the user's Confirm set last.
     */
    public UserProfile getUserProfile(String theLogin) throws IOException {
        UserProfile aProfile = itsSavedProfiles.get(theLogin);
        if (aProfile == null) {
            aProfile = StandInData.bean(StandInServices.users(), theLogin, UserProfile.class);
            aProfile.setLogin(theLogin);
        }
        aProfile.setAddresses(aProfile.getAddresses() == null ? new UserProfile.Addresses() : aProfile.getAddresses());
        aProfile.setPhoneNumbers(aProfile.getPhoneNumbers() == null ? new UserProfile.PhoneNumbers() : aProfile.getPhoneNumbers());
        aProfile.setEmails(aProfile.getEmails() == null ? new UserProfile.Emails() : aProfile.getEmails());
        if (itsAvailability.containsKey(theLogin)) {
            aProfile.setReaderLocationId((Integer) itsAvailability.get(theLogin)[1]);
            aProfile.setReaderLocationName(readerLocationName(theLogin));
        }
        for (UserCustomTag aTag : getAllUserCustomTags()) {
            if (aTag.getUuid().equals(aProfile.getCustomTagName())) {
                aProfile.setCustomTagName(aTag.getName());
            }
        }
        return aProfile;
    }

    public boolean updateUserProfile(UserProfile theProfile) {
        itsSavedProfiles.put(theProfile.getLogin(), theProfile);
        return true;
    }

    public boolean saveUserProfile(UserProfile theProfile) {
        return updateUserProfile(theProfile);
    }

    /** The lists of profiles.properties by their prefix ("practice", "orderer" ...), as the management screens keep them. */
    private static final Map<String, List<Object>> itsLists = new ConcurrentHashMap<String, List<Object>>();

    /** The kept list of thePrefix, read from profiles.properties the first time. */
    @SuppressWarnings("unchecked")
    static <T> List<T> list(String thePrefix, Class<T> theType) throws IOException {
        Properties aData = StandInData.properties("profiles.properties");
        return (List<T>) itsLists.computeIfAbsent(thePrefix, aPrefix -> new ArrayList<Object>(StandInData.beans(aData, aPrefix, theType)));
    }

    /** A copy of the kept list, for the answer. */
    private static <T> List<T> all(String thePrefix, Class<T> theType) throws IOException {
        List<T> aList = list(thePrefix, theType);
        synchronized (aList) {
            return new ArrayList<T>(aList);
        }
    }

    /** Keeps theItem in place of those that theSame matches (a new item goes at the end). */
    private static <T> void keep(String thePrefix, Class<T> theType, T theItem, Predicate<T> theSame) throws IOException {
        List<T> aList = list(thePrefix, theType);
        synchronized (aList) {
            int anIndex = IntStream.range(0, aList.size()).filter(i -> theSame.test(aList.get(i))).findFirst().orElse(-1);
            if (anIndex < 0) {
                aList.add(theItem);
            } else {
                aList.set(anIndex, theItem);
            }
        }
    }

    private static <T> void remove(String thePrefix, Class<T> theType, Predicate<T> theSame) throws IOException {
        List<T> aList = list(thePrefix, theType);
        synchronized (aList) {
            aList.removeIf(theSame);
        }
    }

    /** The next id of a kept list: one more than the largest. */
    private static <T> int nextId(List<T> theList, Function<T, Integer> theId) {
        synchronized (theList) {
            return theList.stream().map(theId).filter(anId -> anId != null).max(Integer::compare).orElse(0) + 1;
        }
    }

    public List<Facility> getAllFacilities() throws IOException {
        return all("facility", Facility.class);
    }

    public List<Specialty> getAllSpecialties() throws IOException {
        return all("specialty", Specialty.class);
    }

    public List<Specialty> getSpecialtyDisplayInList() throws IOException {
        List<Specialty> aList = getAllSpecialties();
        aList.removeIf(aSpecialty -> !Boolean.TRUE.equals(aSpecialty.isDisplayInList()));
        return aList;
    }

    /** Keeps a new or changed specialty, by its code. */
    public int saveSpecialty(Specialty theSpecialty, boolean theNew) throws IOException {
        keep("specialty", Specialty.class, theSpecialty, aSpecialty -> aSpecialty.getSpecialtyCode().equals(theSpecialty.getSpecialtyCode()));
        return 1;
    }

    public void deleteSpecialty(String theCode) throws IOException {
        remove("specialty", Specialty.class, aSpecialty -> aSpecialty.getSpecialtyCode().equals(theCode));
    }

    public List<Procedure> getAllProcedures() throws IOException {
        return all("procedure", Procedure.class);
    }

    public List<Procedure> getProceduresForSpecialty(String theCode) throws IOException {
        List<Procedure> aList = getAllProcedures();
        aList.removeIf(aProcedure -> aProcedure.getSpecialty() == null || !theCode.equals(aProcedure.getSpecialty().getSpecialtyCode()));
        return aList;
    }

    public Integer createProcedure(Procedure theProcedure) throws IOException {
        theProcedure.setId(nextId(list("procedure", Procedure.class), Procedure::getId));
        updateProcedure(theProcedure);
        return theProcedure.getId();
    }

    public void updateProcedure(Procedure theProcedure) throws IOException {
        keep("procedure", Procedure.class, theProcedure, aProcedure -> aProcedure.getId().equals(theProcedure.getId()));
    }

    public void deleteProcedure(int theId) throws IOException {
        remove("procedure", Procedure.class, aProcedure -> aProcedure.getId() == theId);
    }

    public List<Practice> getAllPractices() throws IOException {
        return all("practice", Practice.class);
    }

    /** Keeps a new practice (no id) or a changed one; returns its id. */
    public int savePractice(Practice thePractice) throws IOException {
        if (thePractice.getId() == null) {
            thePractice.setId(nextId(list("practice", Practice.class), Practice::getId));
        }
        keep("practice", Practice.class, thePractice, aPractice -> aPractice.getId().equals(thePractice.getId()));
        return thePractice.getId();
    }

    public void deletePractice(int theId) throws IOException {
        remove("practice", Practice.class, aPractice -> aPractice.getId() == theId);
    }

    public List<Orderer> getAllOrderers() throws IOException {
        return all("orderer", Orderer.class);
    }

    public Orderer getOrderer(Integer theId) throws IOException {
        return getAllOrderers().stream().filter(anOrderer -> anOrderer.getId().equals(theId)).findFirst().orElse(null);
    }

    public int saveOrderer(Orderer theOrderer) throws IOException {
        theOrderer.setId(nextId(list("orderer", Orderer.class), Orderer::getId));
        updateOrderer(theOrderer);
        return theOrderer.getId();
    }

    public void updateOrderer(Orderer theOrderer) throws IOException {
        keep("orderer", Orderer.class, theOrderer, anOrderer -> anOrderer.getId().equals(theOrderer.getId()));
    }

    public void deleteOrderer(int theId) throws IOException {
        remove("orderer", Orderer.class, anOrderer -> anOrderer.getId() == theId);
    }

    public List<UserCustomTag> getAllUserCustomTags() throws IOException {
        return all("customTag", UserCustomTag.class);
    }

    public List<ReaderLocation> getAllReaderLocations() throws IOException {
        return all("readerLocation", ReaderLocation.class);
    }

    /** The associations of orderers and practices ("ordererPractice.N.orderer", ".practice" ids, ".priority"). */
    public List<OrdererPractice> getAllOrdererPractices() throws IOException {
        Properties aData = StandInData.properties("profiles.properties");
        List<OrdererPractice> aList = new ArrayList<OrdererPractice>();
        for (String[] anEntry : associations(aData, "ordererPractice", "practice", "priority")) {
            OrdererPracticeId aKey = new OrdererPracticeId();
            aKey.setOrderer(getOrderer(Integer.valueOf(anEntry[0])));
            aKey.setPractice(getAllPractices().stream().filter(aPractice -> aPractice.getId().toString().equals(anEntry[1])).findFirst().orElse(null));
            OrdererPractice anAssociation = new OrdererPractice();
            anAssociation.setPrimaryKey(aKey);
            anAssociation.setPriority(Integer.valueOf(anEntry[2]));
            if (aKey.getOrderer() != null && aKey.getPractice() != null) {
                aList.add(anAssociation);
            }
        }
        return aList;
    }

    /** The practices that the orderer is not associated with, as the New of the association page offers them. */
    public List<Practice> getPracticesNotAssociatedWithOrderer(int theOrdererId) throws IOException {
        List<Practice> aList = getAllPractices();
        for (OrdererPractice anAssociation : getAllOrdererPractices()) {
            if (anAssociation.getPrimaryKey().getOrderer().getId() == theOrdererId) {
                aList.removeIf(aPractice -> aPractice.getId().equals(anAssociation.getPrimaryKey().getPractice().getId()));
            }
        }
        return aList;
    }

    public void addPreferredPractice(int theOrdererId, int thePracticeId) {
        itsAssociations.put("ordererPractice." + theOrdererId + "." + thePracticeId, "1");
    }

    public void addDislikedPractice(int theOrdererId, int thePracticeId) {
        itsAssociations.put("ordererPractice." + theOrdererId + "." + thePracticeId, "0");
    }

    public void deleteOrdererPractice(int theOrdererId, int thePracticeId) {
        itsAssociations.put("ordererPractice." + theOrdererId + "." + thePracticeId, "");
    }

    /** The associations of orderers and readers ("ordererReader.N.orderer" an id, ".reader" a login, ".preference"). */
    public List<OrdererReaderDto> getOrdererReaders() throws IOException {
        Properties aData = StandInData.properties("profiles.properties");
        List<OrdererReaderDto> aList = new ArrayList<OrdererReaderDto>();
        for (String[] anEntry : associations(aData, "ordererReader", "reader", "preference")) {
            Orderer anOrderer = getOrderer(Integer.valueOf(anEntry[0]));
            UserProfile aReader = getUserProfile(anEntry[1]);
            if (anOrderer != null) {
                OrdererReaderDto anAssociation = new OrdererReaderDto();
                anAssociation.setOrdererID(anOrderer.getId());
                anAssociation.setOrdererFirstName(anOrderer.getFirstName());
                anAssociation.setOrdererLastName(anOrderer.getLastName());
                anAssociation.setUserLogin(anEntry[1]);
                anAssociation.setUserID(aReader.getUserId());
                anAssociation.setUserFirstName(aReader.getFirstName());
                anAssociation.setUserLastName(aReader.getLastName());
                anAssociation.setPreference(Integer.valueOf(anEntry[2]));
                aList.add(anAssociation);
            }
        }
        return aList;
    }

    /** The users (the readers) that the orderer is not associated with, their ids and names from their profiles. */
    public List<User> getReadersNotAssociatedWithOrderer(int theOrdererId) throws IOException {
        List<String> aLogins = new ArrayList<String>(StandInServices.logins());
        Collections.sort(aLogins);
        for (OrdererReaderDto anAssociation : getOrdererReaders()) {
            if (anAssociation.getOrdererID() == theOrdererId) {
                aLogins.remove(anAssociation.getUserLogin());
            }
        }
        List<User> aList = new ArrayList<User>();
        for (String aLogin : aLogins) {
            aList.add(getOrdererReader(theOrdererId, aLogin).getUser());
        }
        return aList;
    }

    /** An orderer and a reader of the associations, the reader's name from its profile. */
    public OrdererReader getOrdererReader(int theOrdererId, String theLogin) throws IOException {
        UserProfile aProfile = getUserProfile(theLogin);
        Name aName = new Name();
        aName.setFirstName(aProfile.getFirstName());
        aName.setLastName(aProfile.getLastName());
        User aUser = new User();
        aUser.setLogin(theLogin);
        aUser.setId(aProfile.getUserId());
        aUser.setName(aName);
        OrdererReader anAssociation = new OrdererReader();
        anAssociation.setOrderer(getOrderer(theOrdererId));
        anAssociation.setUser(aUser);
        return anAssociation;
    }

    public void addPreferredReader(int theOrdererId, String theLogin) {
        itsAssociations.put("ordererReader." + theOrdererId + "." + theLogin, "1");
    }

    public void addDislikedReader(int theOrdererId, String theLogin) {
        itsAssociations.put("ordererReader." + theOrdererId + "." + theLogin, "0");
    }

    public void deleteOrdererReader(int theOrdererId, String theLogin) {
        itsAssociations.put("ordererReader." + theOrdererId + "." + theLogin, "");
    }

    /** The associations saved, "<prefix>.<orderer>.<other>" to the priority ("" when deleted), over those of the data. */
    private static final Map<String, String> itsAssociations = new ConcurrentHashMap<String, String>();

    /** {orderer, other, priority} of each association of the data and the saved ones, a deleted one left out. */
    private static List<String[]> associations(Properties theData, String thePrefix, String theOther, String thePriority) {
        Map<String, String> aPriorities = new TreeMap<String, String>();
        for (int anIndex = 1; theData.getProperty(thePrefix + "." + anIndex + ".orderer") != null; anIndex++) {
            String aKey = thePrefix + "." + theData.getProperty(thePrefix + "." + anIndex + ".orderer").trim() + "."
                + theData.getProperty(thePrefix + "." + anIndex + "." + theOther).trim();
            aPriorities.put(aKey, theData.getProperty(thePrefix + "." + anIndex + "." + thePriority).trim());
        }
        itsAssociations.forEach((aKey, aPriority) -> {
            if (aKey.startsWith(thePrefix + ".")) {
                aPriorities.put(aKey, aPriority);
            }
        });
        List<String[]> aList = new ArrayList<String[]>();
        aPriorities.forEach((aKey, aPriority) -> {
            String[] aParts = aKey.substring(thePrefix.length() + 1).split("\\.", 2);
            if (!aPriority.isEmpty()) {
                aList.add(new String[] {aParts[0], aParts[1], aPriority});
            }
        });
        return aList;
    }

    /** The calling user closed the viewer: kept in the server's event log (StandInTorvodorEvent). */
    public void fireUserLogoutEvent() {
        StandInTorvodorEvent.log("UserLogout", StandInPacsServer.currentUser(), "-", "");
    }
}
