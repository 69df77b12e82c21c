/*
 * Defines a numbered set of trace component ids and a table, TRACE_COMPONENTS, that gives each id
 * a short display name and a longer description. The ids are int constants running without gaps
 * from 0 to 97, and each TraceComponent in the table is built from one of them. Code that holds an
 * id can pass it around as a plain int and index the table with it to reach its labels. Every
 * field of an interface is implicitly public, static and final, so these values are shared
 * constants reachable through the interface or any class that implements it. The constants and
 * their text meet only in the table, so the two lists must be changed together.
 */
package zaltevo.trace;

/**
 * Interface with trace component constants.
 */

public interface TraceConstants 
{		
	/**
	 * Each id is a compile-time constant, so the Java compiler copies its value into every class
	 * that uses it. Renumbering an id means recompiling every user, or stale numbers stay behind
	 * there. Starting at 0 lets the first table entry, at position 0, carry this id.
	 */
	int JAL			 		= 0; 
	/**
	 * Shares the short name "JAL" with JAL at 0, and only the description "JAL Detail" tells the
	 * two apart. A match on short name alone cannot distinguish them.
	 */
	int JAL_DETAIL		= 1;
	/**
	 * Short name "Agent" is used by three ids: this one, AGENT_DETAIL at 3 and AGENT_FULL_DETAIL
	 * at 49. The third sits far from the first two because inserting it beside them would shift
	 * every later id and table position.
	 */
	int AGENT				= 2;	  
	int AGENT_DETAIL		= 3; 
	int JRPC				= 4;
	/**
	 * The raw in and out ids get their own short names, "JRPC-In" and "JRPC-Out", unlike the
	 * detail pairs, which reuse the base name.
	 */
	int JRPC_IN				= 5;
	int JRPC_OUT			= 6;
	int DMV_ERRORS			= 7;
	int SAM_MAIN			= 8;	  
	int SAM_MAIN_PHYSICAL	= 9;  
	int CREATEVOLUME		= 10;
	int EVENTVIEWER			= 11;
	/**
	 * Shares the short name "PerfMon" with PERFMON_DETAIL at 13. Only the word "Detail" in the
	 * description separates them.
	 */
	int PERFMON				= 12;	
	int PERFMON_DETAIL		= 13;
	int RECGURU				= 14;
	/**
	 * The short name here is "ScriptEngine", which differs from DMV_SCRIPT at 41, labelled "DMV
	 * Script". The two are separate components with separate ids.
	 */
	int SCRIPT				= 15;	
	int DOWNLOAD 			= 16; 
	/**
	 * Shares the short name "StoragePools" with POOLS_DETAIL at 18, in the same way as the other
	 * base/detail pairs.
	 */
	int POOLS				= 17;
	int POOLS_DETAIL		= 18;	
	/**
	 * Ids 19 to 22 carry descriptions that begin "DMV Internal:", so a list sorted by description
	 * groups them even though their short names differ.
	 */
	int NP_GENERAL			= 19; 
	int NP_LM				= 20; 
	int NP_SAI				= 21;
	int DATASTORE 			= 22;
	int SADEVICECOUPLER 	= 23;
	int SASTATUSMONITOR 	= 24;
	/**
	 * Ids 25 to 43 form three runs by description prefix: "DMV Events:" for 25 to 29, "DMV
	 * Display:" for 30 to 34 and "DMV Op:" for 35 to 43.
	 */
	int DMV_NODE_STATES 	= 25;
	int DMV_EDGE_STATES 	= 26;
	int DMV_DOMAIN_CHANGES	= 27;
	int DMV_PROGRESS_EVENTS = 28;
	int DMV_ALERT_EVENTS    = 29;
	/**
	 * The table labels this id "DMV Menus" and "DMV Display: Toolbar and Menus", so a search for
	 * the constant name will not find it by its labels.
	 */
	int DMV_ACTIONS			= 30;
	int DMV_TREE			= 31;
	int DMV_TABLE			= 32;
	int DMV_OVERALL_HEALTH	= 33;
	int DMV_PROGRESS		= 34;
	int DMV_ADD				= 35;
	/**
	 * Short name and description are the same text here, as they are for many later entries.
	 */
	int DMV_REMOVE			= 36;
	int DMV_COMMENT			= 37;
	int DMV_AUTO_DISCOVERY	= 38;
	int DMV_RESCAN			= 39;
	int DMV_MANAGE			= 40;
	int DMV_SCRIPT			= 41;
	int DMV_HELP			= 42;
	int DMV_ALERTS			= 43;
	int DMV_FOCUS           = 44;
	int TOOLS_BROKER        = 45;
	int DMV_PM              = 46;
	/**
	 * This is a separate id from DMV_ERRORS at 7, MENU_ERRORS at 81 and ALL_ERRORS at 79. Each has
	 * its own table entry.
	 */
	int LOGGER_ERRORS       = 47;
	int OVW_INTGR           = 48;
	/**
	 * This is the third id whose short name is "Agent". Its description ends "Full Detail" to tell
	 * it from 2 and 3.
	 */
	int AGENT_FULL_DETAIL   = 49;
    int UNREADABLE_SECTOR  = 50;
    int PDFD                = 51;
	int RVM_PING_TEST		= 52;
	int TALP				= 53;
	int FRAMEWORK			= 54;
	int FRAMEWORK_ENGINE	= 55;
	int PROFILE				= 56;
	int HCA_DETAIL			= 57;
	int FEATURES			= 58;
	int STATE_CAPTURE		= 59;
    /**
     * The table abbreviates the short name to "Reset Cntrl", while the description spells out
     * "Reset Controller".
     */
    int RESET_CONTROLLER	= 60;
    int INCREASE_CAPACITY	= 61;
    int RLS					= 62;
    int SNAPSHOT			= 63;
    int RVM					= 64;
    int CFG					= 65;
    int GATHER_SUPPORT_DATA	= 66;
    int ESM_AUTOSYNC		= 67;
    int JSNMP				= 68;
    /**
     * The short names use underscores, "JSNMP_IN" and "JSNMP_OUT", while the JRPC pair uses
     * hyphens. Text matching must use the exact strings.
     */
    int JSNMP_IN			= 69;
    int JSNMP_OUT			= 70;
    int VOLUME_COPY_WIZARD	= 71;
    int VOLUME_COPY_MANAGER	= 72;
    /**
     * Ids 73 to 76 are marked deprecated but keep their numbers and table entries, whose
     * descriptions start with "~" and end with "-- deprecated". Removing them would pull REC_PROF
     * and every later id out of line with its array position unless all were renumbered.
     */
    int CSD_DISCOVERY		= 73;	// deprecated
    int CSD_POLL_TRAP		= 74;	// deprecated
    int CSD_MAIN			= 75;	// deprecated
    int CSD_ALERT			= 76;	// deprecated
    /**
     * The short name "RECOVERY_PROFILE" is written in upper case with an underscore, unlike the
     * spaced mixed-case style of most entries.
     */
    int REC_PROF			= 77;
    int REC_PROF_DIFFS		= 78;
	/**
	 * Its entry reads "ALL ERRORS" and "All Errors and Exceptions". No code shown links it to the
	 * other error ids, so treat it as a component of its own.
	 */
	int ALL_ERRORS			= 79;
	int MEMORY_USAGE		= 80;
	int MENU_ERRORS			= 81;
	int AUTO_CONFIG_WIZARD	= 82;
	int ENGINE_GENERAL		= 83;
	int ENGINE_DISCOVERY	= 84;
	/**
	 * The table labels this id "Engine Bundle Aggregation" in both columns, so its labels do not
	 * match the constant name.
	 */
	int ENGINE_DATA_AGGREGATION				= 85;		// bundle aggregation
	int ENGINE_CHANGE_STATE			= 86;
	int ENGINE_BACKEND_COMMUNICATION		= 87;
	int DIAGNOSTICS_REPORT = 88;
	int WIZARD = 89;
	/**
	 * The table gives this id the short name "DDC" and spells out "Diagnostic Data Capture" only
	 * in the description.
	 */
	int DIAGNOSTIC_DATA_CAPTURE = 90;
    int SET_TRAY_TAGS = 91;
    int DRIVE_CHANNEL_DIAGNOSTICS = 92;
    /**
     * The table entry for this id is split over two source lines. Its short name and description
     * are identical.
     */
    int VIEW_ISCSI_SESSIONS_CONNECTIONS = 93;
    int VIEW_ISCSI_STATISTICS = 94;
    int EXPORT_VOLUME_GROUP = 95;
    int IMPORT_VOLUME_GROUP = 96;
    /**
     * The explicit public final static modifiers change nothing, because interface fields already
     * have them. At 97 this is the highest id, and the table holds 98 entries. A new component
     * should take 98, with its entry appended after this one, so that position and id stay equal.
     */
    public final static int FACTORY = 97;

    /**
     * Each entry pairs an id with a short name and a longer description. Short names are not
     * unique, so look components up by id, not by name. The entries follow ascending id order, so
     * an entry's array position is its id.
     */
    TraceComponent[] TRACE_COMPONENTS = new TraceComponent[]{
            new TraceComponent(JAL,                 "JAL",              "JAL"                               ), 
            new TraceComponent(JAL_DETAIL,          "JAL",              "JAL Detail"                        ), 
            new TraceComponent(AGENT,               "Agent",            "RPC-UTM Agent"                     ), 
            new TraceComponent(AGENT_DETAIL,        "Agent",            "RPC-UTM Agent Detail"              ), 
            new TraceComponent(JRPC,                "JRPC",             "JRPC"                              ), 
            new TraceComponent(JRPC_IN,             "JRPC-In",          "JRPC Raw Data In"                  ), 
            new TraceComponent(JRPC_OUT,            "JRPC-Out",         "JRPC Raw Data Out"                 ), 
            new TraceComponent(DMV_ERRORS,          "DMV Errors",       "DMV Errors and Exceptions"         ), 
            new TraceComponent(SAM_MAIN,            "SAM Main",         "SAM Main"                          ), 
            new TraceComponent(SAM_MAIN_PHYSICAL,   "SAM Physical",     "SAM Main Physical View"            ), 
            new TraceComponent(CREATEVOLUME,        "CreateVol",        "Create Volume"                     ),
            new TraceComponent(EVENTVIEWER,         "EventViewer",      "Event Viewer"                      ),
            new TraceComponent(PERFMON,             "PerfMon",          "Performance Monitor"               ),
            new TraceComponent(PERFMON_DETAIL,      "PerfMon",          "Performance Monitor Detail"        ),
            new TraceComponent(RECGURU,             "RecGuru",          "Recovery Guru"                     ),
            new TraceComponent(SCRIPT,              "ScriptEngine",     "Script Engine"                     ),   
            new TraceComponent(DOWNLOAD,            "Download",         "Download"                          ),
            new TraceComponent(POOLS,               "StoragePools",     "Storage Pools"                     ),
            new TraceComponent(POOLS_DETAIL,        "StoragePools",     "Storage Pools Detail"              ),
            new TraceComponent(NP_GENERAL,          "NodeProvider",     "DMV Internal: General"             ),
            new TraceComponent(NP_LM,               "NP-LM",            "DMV Internal: Link Monitor"        ),
            new TraceComponent(NP_SAI,              "NP-Device",        "DMV Internal: Device Interaction"  ),
            new TraceComponent(DATASTORE,           "DataStore",        "DMV Internal: Data Store"          ),
            new TraceComponent(SADEVICECOUPLER,     "SADeviceCoupler",  "SADeviceCoupler"                   ),
            new TraceComponent(SASTATUSMONITOR,     "SAStatusMonitor",  "SAStatusMonitor"                   ),
            new TraceComponent(DMV_NODE_STATES,     "DMV Node State",   "DMV Events: Node State"            ),
            new TraceComponent(DMV_EDGE_STATES,     "DMV Edge State",   "DMV Events: Edge State"            ),
            new TraceComponent(DMV_DOMAIN_CHANGES,  "DMV Domain Change","DMV Events: Domain Changes"        ), 
            new TraceComponent(DMV_PROGRESS_EVENTS, "DMV Progress Evt", "DMV Events: Progress"              ),
            new TraceComponent(DMV_ALERT_EVENTS,    "DMV Alert Evt",    "DMV Events: Alerts"                ),
            new TraceComponent(DMV_ACTIONS,         "DMV Menus",        "DMV Display: Toolbar and Menus"    ),
            new TraceComponent(DMV_TREE,            "DMV Tree",         "DMV Display: Tree"                 ),
            new TraceComponent(DMV_TABLE,           "DMV Table",        "DMV Display: Table"                ), 
            new TraceComponent(DMV_OVERALL_HEALTH,  "DMV Health",       "DMV Display: Overall Health"       ),
            new TraceComponent(DMV_PROGRESS,        "DMV Progress",     "DMV Display: Progress Label/Bar"   ),
            new TraceComponent(DMV_ADD,             "DMV Add",          "DMV Op: Add Device"                ),
            new TraceComponent(DMV_REMOVE,          "DMV Remove",       "DMV Op: Remove Device"             ),
            new TraceComponent(DMV_COMMENT,         "DMV Comment",      "DMV Op: Edit Comment"              ),
            new TraceComponent(DMV_AUTO_DISCOVERY,  "DMV AutoDisc",     "DMV Op: Automatic Discovery"       ),
            new TraceComponent(DMV_RESCAN,          "DMV Rescan",       "DMV Op: Rescan Server"             ),
            new TraceComponent(DMV_MANAGE,          "DMV Manage",       "DMV Op: Manage Device"             ),
            new TraceComponent(DMV_SCRIPT,          "DMV Script",       "DMV Op: Script Launch"             ),
            new TraceComponent(DMV_HELP,            "DMV Help",         "DMV Op: Online Help"               ),
            new TraceComponent(DMV_ALERTS,          "DMV Alert",        "DMV Op: Alert Setting"             ),
            new TraceComponent(DMV_FOCUS,           "DMV Focus",        "DMV: Focus Request Attempts"       ),
            new TraceComponent(TOOLS_BROKER,        "Tools Broker",     "Tools Broker"                      ),
            new TraceComponent(DMV_PM,              "DMV Persistent Monitor",   "DMV Persistent Monitor"    ),
            new TraceComponent(LOGGER_ERRORS,       "System Logger Errors", "System Logger Errors and Exceptions"    ),
            new TraceComponent(OVW_INTGR,           "OVW Integration",  "OpenView Integration"  ),
            new TraceComponent(AGENT_FULL_DETAIL,   "Agent",            "RPC-UTM Agent Full Detail"         ),
            new TraceComponent(UNREADABLE_SECTOR,   "Unreadable Sector","Unreadable Sector"                 ), 
            new TraceComponent(PDFD,                "Parallel Drive Firmware Download",     "Parallel Drive Firmware Download"  ),
			new TraceComponent(RVM_PING_TEST,       "RVM Ping Test",    "Mirror ping test"					),
			new TraceComponent(TALP,				"TALP",				"Task Assistant Launch Pad"			),
			new TraceComponent(FRAMEWORK,			"Framework",		"Framework"							),
			new TraceComponent(FRAMEWORK_ENGINE,	"Framework Engine",	"Framework Engine"					),
			new TraceComponent(PROFILE,				"Profile",			"Profile"							),
			new TraceComponent(HCA_DETAIL,			"HCA",				"Host Context Agent Detail"			),
            new TraceComponent(FEATURES,            "Features",         "Features and Feature Bundles"      ),
            new TraceComponent(STATE_CAPTURE,		"State Capture",	"State Capture"						),
            new TraceComponent(RESET_CONTROLLER,	"Reset Cntrl", "Reset Controller"					),
            new TraceComponent(INCREASE_CAPACITY,	"Increase Capacity", "Increase Capacity"			),
            new TraceComponent(RLS,					"RLS",				"RLS"							),
            new TraceComponent(SNAPSHOT,			"Snapshot",			"Create Snapshot"				),
            new TraceComponent(RVM,					"Remote Volume Mirroring",	"Remote Volume Mirroring"	),
            new TraceComponent(CFG,					"Configuration Replication",	"Configuration Replication"	),
            new TraceComponent(GATHER_SUPPORT_DATA,	"Gather Support Data",	"Gather Support Data"			),
            new TraceComponent(ESM_AUTOSYNC,		"ESM Autosync",			"Persistent Monitor - ESM Auto sync Manager"),
            new TraceComponent(JSNMP,				"JSNMP",			"JSNMP General"							),
            new TraceComponent(JSNMP_IN,			"JSNMP_IN",			"JSNMP Raw In Message"							),
            new TraceComponent(JSNMP_OUT,			"JSNMP_OUT",		"JSNMP Raw Out Message"							),
            new TraceComponent(VOLUME_COPY_WIZARD,	"Volume Copy Wizard",		"Volume Copy Wizard"							),
            new TraceComponent(VOLUME_COPY_MANAGER,	"Volume Copy Manager",	"Volume Copy Manager"							),
            new TraceComponent(CSD_DISCOVERY,		"CSD DISCOVERY",		"~ CSD Discovery -- deprecated"		),
            new TraceComponent(CSD_POLL_TRAP,		"CSD POLL AND TRAP",	"~ CSD Polling and Trap -- deprecated"),
            new TraceComponent(CSD_MAIN,			"CSD MAIN",				"~ CSD Main Window -- deprecated"	),
            new TraceComponent(CSD_ALERT,			"CSD ALERT",			"~ CSD Alert -- deprecated"			),    
            new TraceComponent(REC_PROF,			"RECOVERY_PROFILE",			"Recovery Profile"			),    
        	new TraceComponent(REC_PROF_DIFFS,		"RECOVERY_PROFILE_DIFFS",	"Recovery Profile Diffs"	),    
            new TraceComponent(ALL_ERRORS,			"ALL ERRORS",				"All Errors and Exceptions"	),
            new TraceComponent(MEMORY_USAGE,		"Memory Usage",				"Memory Usage"				),
            new TraceComponent(MENU_ERRORS	,		"Menu Errors",				"Menu System Errors"		),
            new TraceComponent(AUTO_CONFIG_WIZARD	,		"Auto Config Wizard",	"Auto Config Wizard"	),
            new TraceComponent(ENGINE_GENERAL	,	"Engine General",	"Engine General"	),
            new TraceComponent(ENGINE_DISCOVERY	,	"Engine Discovery",	"Engine Discovery"	),
            new TraceComponent(ENGINE_DATA_AGGREGATION	,	"Engine Bundle Aggregation",	"Engine Bundle Aggregation"	),
            new TraceComponent(ENGINE_CHANGE_STATE	,	"Engine Change State",	"Engine Change State"	),
            new TraceComponent(ENGINE_BACKEND_COMMUNICATION	,	"Engine Backend Communication",	"Engine Backend Communication"	),
            new TraceComponent(DIAGNOSTICS_REPORT	,	"Diagnostics Report",	"Diagnostics Report"	),
            new TraceComponent(WIZARD	,	"Wizard",	"Wizard"	),
            new TraceComponent(DIAGNOSTIC_DATA_CAPTURE	,	"DDC",	"Diagnostic Data Capture"	),
           new TraceComponent(SET_TRAY_TAGS	,	"Set Tray Tags",	"Set Tray Tags"	),
           new TraceComponent(DRIVE_CHANNEL_DIAGNOSTICS	,	"Drive Channel Diagnostics", "Drive Channel Diagnostics"),
           new TraceComponent(VIEW_ISCSI_SESSIONS_CONNECTIONS,	
                    "View ISCSI Sessions Connections", "View ISCSI Sessions Connections"),
           new TraceComponent(VIEW_ISCSI_STATISTICS,		"View ISCSI Statistics", "View ISCSI Statistics"),
           new TraceComponent(EXPORT_VOLUME_GROUP,		"Export Volume Group", "Export Volume Group"),
           new TraceComponent(IMPORT_VOLUME_GROUP,		"Import Volume Group", "Import Volume Group"),
           new TraceComponent(FACTORY,		"Factory", "Factory")
    };

}
