/*
 * Holds a fixed, ordered table of Indian states and union territories mapped to their districts,
 * plus one state and one district picked on this instance. The table is static and filled once
 * when the class loads, so every instance reads the same data. Each getter for names hands back a
 * fresh list, so nothing a caller does to it reaches the table. The two picks are plain fields
 * with no link to each other or to the table; only the Context turns an empty pick into its
 * placeholder text.
 */
package com.mellevo.wonderpublish.Utils;

import android.content.Context;

import com.mellevo.winners.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The states and union territories of India with their districts, for the state and district
 * pickers of the profile, and the state and district picked so far. Nothing picked reads as the
 * pickers' placeholders (select_state, select_district).
 */
public class IndiaStatesData {

    /**
     * A LinkedHashMap keeps the order of the puts below, so the picker shows 36 entries: 28 states
     * in alphabetical order from Andhra Pradesh to West Bengal, then 8 union territories from
     * Andaman and Nicobar Islands to Puducherry. Every key below is distinct, so no put replaces
     * an earlier one.
     */
    private static final Map<String, String[]> STATES = new LinkedHashMap<>();

    static {
        // Being the first put, this is the first name in the state list. Its districts are not in
        // alphabetical order, and getDistrictsForState returns them in the order written here, as
        // it does for every state.
        STATES.put("Andhra Pradesh", new String[]{"Srikakulam", "Parvathipuram Manyam", "Vizianagaram",
                "Visakhapatnam", "Alluri Sitharama Raju", "Anakapalli", "Kakinada", "East Godavari",
                "Konaseema", "Eluru", "West Godavari", "Nandamuri Taraka Rama Rao", "Krishna", "Palnadu",
                "Guntur", "Bapatla", "Prakasam", "Sri Potti Sriramulu Nellore", "Kurnool", "Nandyal",
                "Anantapur", "Sri Sathya Sai", "YSR Kadapa", "Annamayya", "Tirupati", "Chittoor"});
        STATES.put("Arunachal Pradesh", new String[]{"Anjaw", "Changlang", "East Kameng", "East Siang",
                "Kamle", "Kra Daadi", "Kurung Kumey", "Lepa Rada", "Lohit", "Longding",
                "Lower Dibang Valley", "Lower Siang", "Lower Subansiri", "Namsai", "Pakke-Kessang",
                "Papum Pare", "Shi Yomi", "Siang", "Tawang", "Tirap", "Upper Dibang Valley", "Upper Siang",
                "Upper Subansiri", "West Kameng", "West Siang", "Itanagar City Complex"});
        STATES.put("Assam", new String[]{"Bajali", "Baksa", "Barpeta", "Biswanath", "Bongaigaon", "Cachar",
                "Charaideo", "Chirang", "Darrang", "Dhemaji", "Dhubri", "Dibrugarh", "Dima Hasao",
                "Goalpara", "Golaghat", "Hailakandi", "Hojai", "Jorhat", "Kamrup", "Kamrup Metropolitan",
                "Karbi Anglong", "Karimganj", "Kokrajhar", "Lakhimpur", "Majuli", "Morigaon", "Nagaon",
                "Nalbari", "Sivasagar", "South Salmara Mankachar", "Sonitpur", "Tinsukia", "Udalguri",
                "West Karbi Anglong", "Tamulpur"});
        // Aurangabad also appears under Maharashtra. A district name alone can name districts in
        // different states, so code that stores a district needs the state as well to tell them
        // apart.
        STATES.put("Bihar", new String[]{"Araria", "Arwal", "Aurangabad", "Banka", "Begusarai", "Bhagalpur",
                "Bhojpur", "Buxar", "Darbhanga", "East Champaran", "Gaya", "Gopalganj", "Jamui", "Jehanabad",
                "Kaimur", "Katihar", "Khagaria", "Kishanganj", "Lakhisarai", "Madhepura", "Madhubani",
                "Munger", "Muzaffarpur", "Nalanda", "Nawada", "Patna", "Purnia", "Rohtas", "Saharsa",
                "Samastipur", "Saran", "Sheikhpura", "Sheohar", "Sitamarhi", "Siwan", "Supaul", "Vaishali",
                "West Champaran"});
        // Bilaspur is also a district of Himachal Pradesh, and Balrampur one of Uttar Pradesh.
        STATES.put("Chhattisgarh", new String[]{"Balod", "Baloda Bazar-Bhatapara", "Balrampur", "Bastar",
                "Bemetara", "Bijapur", "Bilaspur", "Dantewada", "Dhamtari", "Durg", "Gariaband",
                "Gaurella-Pendra-Marwahi", "Janjgir-Champa", "Jashpur", "Kabirdham", "Kanker", "Kondagaon",
                "Korba", "Korea", "Mahasamund", "Manendragarh-Chirmiri-Bharatpur", "Mohla Manpur", "Mungeli",
                "Narayanpur", "Raigarh", "Raipur", "Rajnandgaon", "Sarangarh-Bilaigarh", "Shakti", "Sukma",
                "Surajpur", "Surguja", "Khairagarh-Chhuikhadan-Gandai"});
        // This is the shortest state list, with two districts.
        STATES.put("Goa", new String[]{"North Goa", "South Goa"});
        STATES.put("Gujarat", new String[]{"Ahmedabad", "Amreli", "Anand", "Aravalli", "Banaskantha",
                "Bharuch", "Bhavnagar", "Botad", "Chhota Udaipur", "Dahod", "Dang", "Devbhumi Dwarka",
                "Gandhinagar", "Gir Somnath", "Jamnagar", "Junagadh", "Kheda", "Kutch", "Mahisagar",
                "Mehsana", "Morbi", "Narmada", "Navsari", "Panchmahal", "Patan", "Porbandar", "Rajkot",
                "Sabarkantha", "Surat", "Surendranagar", "Tapi", "Vadodara", "Valsad"});
        STATES.put("Haryana", new String[]{"Ambala", "Bhiwani", "Charkhi Dadri", "Faridabad", "Fatehabad",
                "Gurugram", "Hisar", "Jhajjar", "Jind", "Kaithal", "Karnal", "Kurukshetra", "Mahendragarh",
                "Nuh", "Palwal", "Panchkula", "Panipat", "Rewari", "Rohtak", "Sirsa", "Sonipat", "Yamunanagar"});
        STATES.put("Himachal Pradesh", new String[]{"Bilaspur", "Chamba", "Hamirpur", "Kangra", "Kinnaur",
                "Kullu", "Lahaul and Spiti", "Mandi", "Shimla", "Sirmaur", "Solan", "Una"});
        STATES.put("Jharkhand", new String[]{"Bokaro", "Chatra", "Deoghar", "Dhanbad", "Dumka",
                "East Singhbhum", "Garhwa", "Giridih", "Godda", "Gumla", "Hazaribag", "Jamtara", "Khunti",
                "Koderma", "Latehar", "Lohardaga", "Pakur", "Palamu", "Ramgarh", "Ranchi", "Sahibganj",
                "Seraikela-Kharsawan", "Simdega", "West Singhbhum"});
        STATES.put("Karnataka", new String[]{"Bagalkot", "Bellary", "Belgaum", "Bangalore Rural",
                "Bangalore Urban", "Bidar", "Chamarajanagara", "Chikkaballapur", "Chikmagalur",
                "Chitradurga", "Dakshina Kannada", "Davanagere", "Dharwad", "Gadag", "Gulbarga", "Hassan",
                "Haveri", "Kodagu", "Kolar", "Koppala", "Mandya", "Mysore", "Raichur", "Ramanagara",
                "Shimoga", "Tumakuru", "Udupi", "Uttara Kannada", "Vijayanagara", "Vijayapura", "Yadgir"});
        STATES.put("Kerala", new String[]{"Alappuzha", "Ernakulam", "Idukki", "Kannur", "Kasaragod",
                "Kollam", "Kottayam", "Kozhikode", "Malappuram", "Palakkad", "Pathanamthitta", "Thrissur",
                "Thiruvananthapuram", "Wayanad"});
        STATES.put("Madhya Pradesh", new String[]{"Agar Malwa", "Alirajpur", "Anuppur", "Ashoknagar",
                "Balaghat", "Barwani", "Betul", "Bhind", "Bhopal", "Burhanpur", "Chachoda", "Chhatarpur",
                "Chhindwara", "Damoh", "Datia", "Dewas", "Dhar", "Dindori", "Guna", "Gwalior", "Harda",
                "Narmadapuram", "Indore", "Jabalpur", "Jhabua", "Katni", "Khandwa (East Nimar)",
                "Khargone (West Nimar)", "Maihar", "Mandla", "Mandsaur", "Morena", "Narsinghpur", "Nagda",
                "Neemuch", "Niwari", "Panna", "Raisen", "Rajgarh", "Ratlam", "Rewa", "Sagar", "Satna",
                "Sehore", "Seoni", "Shahdol", "Shajapur", "Sheopur", "Shivpuri", "Sidhi", "Singrauli",
                "Tikamgarh", "Ujjain", "Umaria", "Vidisha"});
        STATES.put("Maharashtra", new String[]{"Ahmednagar", "Akola", "Amravati", "Aurangabad", "Beed",
                "Bhandara", "Buldhana", "Chandrapur", "Dhule", "Gadchiroli", "Gondia", "Hingoli", "Jalgaon",
                "Jalna", "Kolhapur", "Latur", "Mumbai City", "Mumbai suburban", "Nanded", "Nandurbar",
                "Nagpur", "Nashik", "Osmanabad", "Palghar", "Parbhani", "Pune", "Raigad", "Ratnagiri",
                "Sangli", "Satara", "Sindhudurg", "Solapur", "Thane", "Wardha", "Washim", "Yavatmal"});
        STATES.put("Manipur", new String[]{"Bishnupur", "Chandel", "Churachandpur", "Imphal East",
                "Imphal West", "Jiribam", "Kakching", "Kamjong", "Kangpokpi", "Noney", "Pherzawl",
                "Senapati", "Tamenglong", "Tengnoupal", "Thoubal", "Ukhrul"});
        STATES.put("Meghalaya", new String[]{"East Garo Hills", "East Khasi Hills", "East Jaintia Hills",
                "Eastern West Khasi Hills district", "North Garo Hills", "Ri Bhoi", "South Garo Hills",
                "South West Garo Hills", "South West Khasi Hills", "West Jaintia Hills", "West Garo Hills",
                "West Khasi Hills"});
        STATES.put("Mizoram", new String[]{"Aizawl", "Champhai", "Hnahthial", "Khawzawl", "Kolasib",
                "Lawngtlai", "Lunglei", "Mamit", "Saiha", "Saitual", "Serchhip"});
        // Chümoukedima and Tseminyü contain non-ASCII letters. Text compared with these district
        // names must carry the same characters, because only state names are matched without
        // regard to case.
        STATES.put("Nagaland", new String[]{"Chümoukedima", "Dimapur", "Kiphire", "Kohima", "Longleng",
                "Mokokchung", "Mon", "Niuland", "Noklak", "Peren", "Phek", "Shamator", "Tseminyü",
                "Tuensang", "Wokha", "Zunheboto"});
        STATES.put("Odisha", new String[]{"Angul", "Boudh (Bauda)", "Bhadrak", "Balangir",
                "Bargarh (Baragarh)", "Balasore", "Cuttack", "Debagarh (Deogarh)", "Dhenkanal", "Ganjam",
                "Gajapati", "Jharsuguda", "Jajpur", "Jagatsinghpur", "Khordha", "Kendujhar", "Kalahandi",
                "Kandhamal", "Koraput", "Kendrapara", "Malkangiri", "Mayurbhanj", "Nabarangpur", "Nuapada",
                "Nayagarh", "Puri", "Rayagada", "Sambalpur", "Subarnapur (Sonepur)", "Sundargarh"});
        STATES.put("Punjab", new String[]{"Amritsar", "Barnala", "Bathinda", "Firozpur", "Faridkot",
                "Fatehgarh Sahib", "Fazilka", "Gurdaspur", "Hoshiarpur", "Jalandhar", "Kapurthala",
                "Ludhiana", "Malerkotla", "Mansa", "Moga", "Sri Muktsar Sahib", "Pathankot", "Patiala",
                "Rupnagar", "Sahibzada Ajit Singh Nagar", "Sangrur", "Shahid Bhagat Singh Nagar", "Tarn Taran"});
        STATES.put("Rajasthan", new String[]{"Ajmer", "Alwar", "Bikaner", "Barmer", "Banswara", "Bharatpur",
                "Baran", "Bundi", "Bhilwara", "Churu", "Chittorgarh", "Dausa", "Dholpur", "Dungarpur",
                "Sri Ganganagar", "Hanumangarh", "Jhunjhunu", "Jalore", "Jodhpur", "Jaipur", "Jaisalmer",
                "Jhalawar", "Karauli", "Kota", "Nagaur", "Pali", "Pratapgarh", "Rajsamand", "Sikar",
                "Sawai Madhopur", "Sirohi", "Tonk", "Udaipur"});
        STATES.put("Sikkim", new String[]{"East Sikkim", "North Sikkim", "Pakyong", "Soreng", "South Sikkim",
                "West Sikkim"});
        STATES.put("Tamil Nadu", new String[]{"Ariyalur", "Chengalpattu", "Chennai", "Coimbatore",
                "Cuddalore", "Dharmapuri", "Dindigul", "Erode", "Kallakurichi", "Kanchipuram", "Kanyakumari",
                "Karur", "Krishnagiri", "Madurai", "Mayiladuthurai", "Nagapattinam", "Nilgiris", "Namakkal",
                "Perambalur", "Pudukkottai", "Ramanathapuram", "Ranipet", "Salem", "Sivaganga", "Tenkasi",
                "Tiruppur", "Tiruchirappalli", "Theni", "Tirunelveli", "Thanjavur", "Thoothukudi",
                "Tirupattur", "Tiruvallur", "Tiruvarur", "Tiruvannamalai", "Vellore", "Viluppuram",
                "Virudhunagar"});
        // Medchal–Malkajgiri is joined by an en dash, not a hyphen, so text typed with a hyphen is
        // not equal to this entry.
        STATES.put("Telangana", new String[]{"Adilabad", "Bhadradri Kothagudem", "Hanamkonda", "Hyderabad",
                "Jagtial", "Jangaon", "Jayashankar Bhupalpally", "Jogulamba Gadwal", "Kamareddy",
                "Karimnagar", "Khammam", "Kumuram Bheem Asifabad", "Mahabubabad", "Mahbubnagar",
                "Mancherial", "Medak", "Medchal–Malkajgiri", "Mulugu", "Nalgonda", "Narayanpet",
                "Nagarkurnool", "Nirmal", "Nizamabad", "Peddapalli", "Rajanna Sircilla", "Ranga Reddy",
                "Sangareddy", "Siddipet", "Suryapet", "Vikarabad", "Wanaparthy", "Warangal",
                "Yadadri Bhuvanagiri"});
        STATES.put("Tripura", new String[]{"Dhalai", "Gomati", "Khowai", "North Tripura", "Sepahijala",
                "South Tripura", "Unakoti", "West Tripura"});
        // At 75 districts, this is the longest list in the table. Pratapgarh and Hamirpur also
        // appear under Rajasthan and Himachal Pradesh.
        STATES.put("Uttar Pradesh", new String[]{"Agra", "Aligarh", "Allahabad", "Ambedkar Nagar", "Amethi",
                "Amroha", "Auraiya", "Azamgarh", "Bagpat", "Bahraich", "Ballia", "Balrampur", "Banda",
                "Barabanki", "Bareilly", "Basti", "Bhadohi", "Bijnor", "Budaun", "Bulandshahr", "Chandauli",
                "Chitrakoot", "Deoria", "Etah", "Etawah", "Faizabad", "Farrukhabad", "Fatehpur", "Firozabad",
                "Gautam Buddha Nagar", "Ghaziabad", "Ghazipur", "Gonda", "Gorakhpur", "Hamirpur", "Hapur",
                "Hardoi", "Hathras", "Jalaun", "Jaunpur", "Jhansi", "Kannauj", "Kanpur Dehat",
                "Kanpur Nagar", "Kasganj", "Kaushambi", "Kushinagar", "Lakhimpur Kheri", "Lalitpur",
                "Lucknow", "Maharajganj", "Mahoba", "Mainpuri", "Mathura", "Mau", "Meerut", "Mirzapur",
                "Moradabad", "Muzaffarnagar", "Pilibhit", "Pratapgarh", "Raebareli", "Rampur", "Saharanpur",
                "Sambhal", "Sant Kabir Nagar", "Shahjahanpur", "Shamli", "Shravasti", "Siddharthnagar",
                "Sitapur", "Sonbhadra", "Sultanpur", "Unnao", "Varanasi"});
        STATES.put("Uttarakhand", new String[]{"Almora", "Bageshwar", "Chamoli", "Champawat", "Dehradun",
                "Didihat", "Haridwar", "Kotdwar", "Nainital", "Pauri Garhwal", "Pithoragarh", "Ranikhet",
                "Rudraprayag", "Tehri Garhwal", "Udham Singh Nagar", "Uttarkashi", "Yamunotri"});
        STATES.put("West Bengal", new String[]{"Alipurduar", "Bankura", "Paschim Bardhaman",
                "Purba Bardhaman", "Birbhum", "Cooch Behar", "Dakshin Dinajpur", "Darjeeling", "Hooghly",
                "Howrah", "Jalpaiguri", "Jhargram", "Kalimpong", "Kolkata", "Maldah", "Murshidabad", "Nadia",
                "North 24 Parganas", "Paschim Medinipur", "Purba Medinipur", "Purulia", "South 24 Parganas",
                "Uttar Dinajpur"});
        // This is the first union territory, so everything from here on follows the 28 states in
        // the picker.
        STATES.put("Andaman and Nicobar Islands", new String[]{"Nicobar", "North and Middle Andaman",
                "South Andaman"});
        // The only district has the same name as its key, as with Lakshadweep below.
        STATES.put("Chandigarh", new String[]{"Chandigarh"});
        STATES.put("Dadra and Nagar Haveli and Daman and Diu", new String[]{"Daman", "Diu",
                "Dadra and Nagar Haveli"});
        STATES.put("Jammu and Kashmir", new String[]{"Anantnag", "Budgam", "Bandipore", "Baramulla", "Doda",
                "Ganderbal", "Jammu", "Kathua", "Kishtwar", "Kulgam", "Kupwara", "Poonch", "Pulwama",
                "Rajouri", "Ramban", "Reasi", "Samba", "Shopian", "Srinagar", "Udhampur"});
        STATES.put("Ladakh", new String[]{"Kargil", "Leh"});
        STATES.put("Lakshadweep", new String[]{"Lakshadweep"});
        // Delhi comes after Lakshadweep, so the union-territory block is not alphabetical.
        STATES.put("Delhi", new String[]{"Central Delhi", "East Delhi", "New Delhi", "North Delhi",
                "North East Delhi", "North West Delhi", "Shahdara", "South Delhi", "South East Delhi",
                "South West Delhi", "West Delhi"});
        // Mahé carries an accented letter. One of the four districts has the same name as the key.
        STATES.put("Puducherry", new String[]{"Karaikal", "Mahé", "Puducherry", "Yanam"});
    }

    /**
     * Kept for the life of the object and used only to resolve the two placeholder strings each
     * time they are read.
     */
    private final Context context;
    /**
     * This is null until setSelectedState is called, and getState reads null as the placeholder.
     */
    private String selectedState;
    /**
     * This is null until setSelectedDistrict is called. It is not cleared when the state changes.
     */
    private String selectedDistrict;

    public IndiaStatesData(Context context) {
        this.context = context;
    }

    /**
     * Returns a new list on each call, in the map's insertion order, so callers may sort or edit
     * it without touching the table.
     */
    public List<String> getStateNames() {
        return new ArrayList<>(STATES.keySet());
    }

    /**
     * The districts of the state (its name in any case), or none for a name that is not a state.
     */
    public List<String> getDistrictsForState(String state) {
        // This is a linear scan over all 36 entries instead of a map lookup, because the match
        // ignores case while the map's keys are case-sensitive. For example, "goa" finds the key
        // "Goa". Surrounding spaces are not trimmed, so " Goa" finds nothing.
        for (Map.Entry<String, String[]> entry : STATES.entrySet()) {
            // For a null state, equalsIgnoreCase returns false for every key, so the loop ends and
            // an empty list is returned.
            if (entry.getKey().equalsIgnoreCase(state)) {
                // The array is copied into a new ArrayList, so a caller can add or remove items
                // and the shared array in the table stays as it is. For example, "GOA" gives
                // [North Goa, South Goa].
                return new ArrayList<>(Arrays.asList(entry.getValue()));
            }
        }
        // Returns an empty, changeable list, never null, for an unknown name, so callers can fill
        // an adapter without a null check.
        return new ArrayList<>();
    }

    /**
     * The state picked, or the select_state placeholder.
     */
    public String getState() {
        // The placeholder is looked up at each call through the held Context, so it follows that
        // Context's current resources.
        return selectedState != null ? selectedState : context.getString(R.string.select_state);
    }

    /**
     * The value is stored as given, without checking it against the table. The selected district
     * is left as it was, so a caller that changes the state sets the district again if it must
     * belong to the new state.
     */
    public void setSelectedState(String selectedState) {
        this.selectedState = selectedState;
    }

    /**
     * The district picked, or the select_district placeholder.
     */
    public String getDistrict() {
        // This mirrors getState: a null district reads as the select_district placeholder.
        return selectedDistrict != null ? selectedDistrict : context.getString(R.string.select_district);
    }

    /**
     * No check is made that the district belongs to the selected state or to any state in the
     * table.
     */
    public void setSelectedDistrict(String selectedDistrict) {
        this.selectedDistrict = selectedDistrict;
    }
}
