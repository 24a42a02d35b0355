package com.bralevo.odbms;

import java.util.HashMap;
import java.util.Map;

/**
 * List of all datastore error codes and their associated messages.
 */
public enum DatastoreErrorCodes {

    /** no error */
    NO_ERROR(-1, null),
    /** invalid key with O/S error */
    VSL_KEY_INVAL(1, "Invalid Key with OS err #$(oserr) "),
    /** invalid block size */
    VSL_BLKSZ_INVAL(2, "Invalid block size     "),
    /** invalid data block number */
    VSL_BLKNO_INVAL(3, "Invalid block number $(block)   "),
    /** no enough shared memory */
    VSL_SHM_ALLOC(4, "can't allocate shared memory OS err #$(oserr) "),
    /** shared memory access denied */
    VSL_SHM_ACCESS(5, "can't access shared memory with OS err #$(oserr) "),
    /** can't access shared memory */
    VSL_SHM_ELOCAT(6, "can't locate shared memory with OS err #$(oserr) "),
    /** shared memory busy or locked */
    VSL_SHM_BUSY(7, "Shared memory is in use with OS err #$(oserr) "),
    /** shared can't be removed properly */
    VSL_SHM_ERM(8, "Unable to remove shared memory with OS err #$(oserr)   "),
    /** timer already started error */
    VSL_CLK_ESTART(9, "Timer already started  "),
    /** timer not started */
    VSL_CLK_NSTART(10, "Timer not started      "),
    /** timer synchronization err */
    VSL_CLK_ESYNC(11, "Timer out of synchronization\t  "),
    /** no buffer specified */
    VSL_CLK_NBUF(12, "No buffer specified    "),
    /** can't obtaint date stamp */
    VSL_CLK_ETIMDAT(13, "Unable to obtain time of day   "),
    /** process table invalid */
    VSL_PR_EPTBL(14, "Process table invalid  "),
    /** process table full */
    VSL_PR_NSLOT(15, "Process table full     "),
    /** can't create process with err #n */
    VSL_PR_ECREAT(16, "Cannot create process with OS err #$(oserr)  "),
    /** too many arguments */
    VSL_PR_NARGS(17, "Too many arguments     "),
    /** process exec error */
    VSL_PR_EXEC(18, "Process execution failed with OS err #$(oserr) "),
    /** process does not exist */
    VSL_PR_NEXIST(19, "Process #$(pid) does not exist "),
    /** process killing error */
    VSL_PR_EKILL(20, "OS error #$(oserr) in killing process #$(pid) "),
    /** process wait error */
    VSL_PR_EWAIT(21, "OS error #$(oserr) while waiting for process #$(pid)  "),
    /** process table is busy */
    VSL_PR_TBLBUSY(22, "Process control block is in use "),
    /** semaphore not initialized */
    VSL_SEM_EINIT(23, "Latch not initialized  "),
    /** semaphore already freed */
    VSL_SEM_EFREE(24, "Latch already freed    "),
    /** semaphore get waiting count err */
    VSL_SEM_EGNCNT(25, "Unable to get wait count "),
    /**
     * Compile-time concatenation joins the pieces into one constant string with three
     * placeholders: $(oserr), $(timeout) and $(pid).
     */
    VSL_SEM_ETIMEO(26,
            "OS wait timeout err #$(oserr) after waiting $(timeout) " +
            "seconds  for latch hold by process #$(pid) "),
    VSL_SEM_EWAIT(27,
            "OS err #$(oserr) with timeout set to $(timeout) seconds while " +
            "waiting for latch hold by process #$(pid) "),
    /** semlock function exited with retry counter zero */
    VSL_SEM_ERETRY(28,
            "Retry count #$(count) exceeded while waiting for latch hold by " +
            "process #$(pid) "),
    /** semlock function: no more physical slots to lock */
    VSL_SEM_BUSY(29, "Latch is in use  "),
    /** semlock function: err while posting semaphore */
    VSL_SEM_EPOST(30, "OS err #$(oserr) while posting latch "),
    /** semlock function: err while creating semaphore */
    VSL_SEM_ECREATE(31, "OS err #$(oserr) while creating latch   "),
    /** semlock function: err while setting val */
    VSL_SEM_ESETVAL(32, "OS err #$(oserr) while setting latch value "),
    /** semlock function: err while getting info */
    VSL_SEM_EGETINFO(33, "Error getting latch info "),
    /** no more latch entries in stable memory */
    VSL_SEM_ENTRIES(34, "No more latch entries "),
    /** late not able to upgrade */
    VSL_SEM_UPGRADE(35, "Attempt to upgrade latch "),
    /** no. of latches per execution unit exceeded */
    VSL_SEM_NOLATCHES(36, "No. of latches per execution unit exceeded "),
    /** late not able to downgrade */
    VSL_SEM_DOWNGRADE(37, "Attempt to downgrade latch failed "),
    /** late not able to downgrade */
    VSL_SEM_CHANGE_ID(38, "Attempt to downgrade latch failed "),
    /** volume close err */
    VSL_VOL_ECLOSE(41, "Unable to close volume with OS err #$(oserr) "),
    /** volume already exists */
    VSL_VOL_EXISTS(42, "Volume already exists OS err #$(oserr)  "),
    /** volume read error */
    VSL_VOL_EREAD(43, "Volume read OS error #$(oserr)      "),
    /** volume write error */
    VSL_VOL_EWRITE(44, "Volume write error OS err #$(oserr)     "),
    /** volume seek error */
    VSL_VOL_ESEEK(45, "Seek OS error #$(oserr) on volume   "),
    /** can't open volume */
    VSL_VOL_EOPEN(46, "Unable to open volume OS err #$(oserr)  "),
    /** can't get volume status/size */
    VSL_VOL_ESTAT(47,
            "OS err #$(oserr) while trying to get volume status from dbpath " +
            "'$(file)' "),
    /** can't destroy volume */
    VSL_VOL_EDESTROY(48,
            "Unable to destroy volume ($(file)), OS error = #$(oserr) "),
    /** invalid volume */
    VSL_VOL_INVALID(49, "Invalid volume specified OS err #$(oserr) "),
    /** invalid pointer */
    VSL_EINPTR(50, "Pointer to $(null) is invalid     "),
    /** wrong buf size */
    VSL_EBUFSIZ(51, "Buffer size is wrong   "),
    /** Can't get user name */
    VSL_EUSERNAM(52, "Unable to get user name ($(string)) "),
    /** Out of memory */
    VSL_MEM_NOMEM(53, "Out of process memory OS err #$(oserr) "),
    /** shared memory already exists */
    VSL_SHM_EEXIST(54, "Shared memory exists OS err #$(oserr)  "),
    /** no permission to perform kill */
    VSL_PR_NPERM(55, "No permission to kill process #$(pid) "),
    /** can't open "/dev/zero" */
    VSL_FIXED_DEV_ZERO(61, "Can't open \"/dev/zero\" with OS err #$(oserr) "),
    /** can't map virtual memory */
    VSL_FIXED_MAP(62, "Can't map memory with OS err #$(oserr) "),
    /** can't map memory at the desired location */
    VSL_FIXED_ADDRESS(63, "Mapped at wrong address "),
    /** can't unmap memory */
    VSL_FIXED_UNMAP(64, "Can't unmap memory with OS err #$(oserr) "),
    /** can't create a segment */
    VSL_FIXED_CREATE(65, "Can't create segment with OS err #$(oserr) "),
    /** can't attach to a segment */
    VSL_FIXED_ATTACH(66, "Can't attach segment with OS err #$(oserr) "),
    /** can't detach segment */
    VSL_FIXED_DETACH(67, "Can't detach segment with OS err #$(oserr) "),
    /** can't remove segment */
    VSL_FIXED_REMOVE(68, "Can't remove segment with OS err #$(oserr) "),

    // Resolving logical names.
    /** error while resolving configuration */
    VSL_EOSCPATH(71, "Error while resolving configuration. "),
    /** no database path is set */
    VSL_EDBPATH(72, "No database path "),
    /** no osc dbid file path is set */
    VSL_EDBIDPATH(73, "No osc-dbid path "),
    /** no osc dbid node name is set */
    VSL_EDBIDNODE(74, "No osc-dbid node name "),
    /** error in configuration file specified */
    VSL_ECONFIGFILE(75, "Error in configuration file specified "),
    /** error in bralevo_root/lib/sysinfo file */
    VSL_ELIBSYSINFO(76, "Error in bralevo_root/lib/sysinfo "),
    /** Keyword not found */
    VSL_EUNKNOWNKEYWORD(77, "Unknown keyword "),
    /** No version availble for local node */
    VSL_ENOLOCALHOSTINFO(78, "No Bralevo root found for local host "),
    /** No Bralevo root at all */
    VSL_ENOVERSANTROOT(79, "No Bralevo root "),
    /** Keyword or string is too long */
    VSL_ESTRINGTOOLONG(80, "Keyword or string too long "),
    /** version number is invalid */
    VSL_EINVALIDVERS(81, "Version number is invalid or non-numeric "),

    /** statistics */
    /** no buffer specified */
    VSL_STAT_NBUF(82, "No buffer specified\t"),
    /** cannot get op sys stats */
    VSL_STAT_EOSSTATS(83, "Unable to obtain operating system statistics "),
    /** Authentication program not found */
    VSL_EAUTHPATH(84, "No user authentication program path "),

    // process execution
    /** can't fork child */
    VSL_EXEC_ASYNC(101, "Async EXEC of: %s failed, errno: %d "),
    /** can't exec child */
    VSL_EXEC_SYNC(102, "Sync EXEC of: %s failed, errno: %d "),

    // Messaging layer.
    /** can't create message queue */
    VSL_MSG_CANT_GET_QUEUE(111, "can't get message queue "),
    /** can't send a message */
    VSL_MSG_CANT_SEND(112, "can't send the message "),
    /** can't receive message */
    VSL_MSG_CANT_RECEIVE(113, "can't receive the message "),
    /** can't delete message queue */
    VSL_MSG_CANT_CONTROL(114, "can't manipulate the queue "),
    /** the message queue exists */
    VSL_MSG_EXIST(115, "message queue exists "),

    /** mutex initializing err */
    VSL_MUT_EINIT(121,
            "OS err #$(oserr) while initializing a mutex   "),
    /** mutex lock err */
    VSL_MUT_ELOCK(122, "OS err #$(oserr) while locking a mutex   "),
    /** mutex unlock err */
    VSL_MUT_EUNLOCK(123, "OS err #$(oserr) while unlocking a mutex   "),
    /** mutex destroy err */
    VSL_MUT_EDESTROY(124, "OS err #$(oserr) while destroying a mutex   "),
    /** TLS create key err */
    VSL_TLS_ECREATE(125, "could not create tls key "),
    /** TLS get key err */
    VSL_TLS_EGET(126, "could not get tls key "),
    /** TLS set key err */
    VSL_TLS_ESET(127, "could not set tls key "),
    /** TLS create new thread error */
    VSL_THR_ECREATE(128, "Error in create new thread "),
    /** Condition Variable create err */
    VSL_CV_EINIT(129, "OS err #$(oserr) while initializing a condition variable "),
    /** Condition Variable lock err */
    VSL_CV_ELOCK(130, "OS err #$(oserr) while locking a condition variable "),
    /** Condition Variable unlock err */
    VSL_CV_EUNLOCK(131, "OS err #$(oserr) while unlocking a condition variable "),
    /** Condition Variable destroy err */
    VSL_CV_EDESTROY(132, "OS err #$(oserr) while destroying a condition variable "),
    /** file open error */
    VSL_FILE_OPEN(133, "OS err #$(oserr) while opening file $(file)"),
    /** file write error */
    VSL_FILE_WRITE(134, "OS err #$(oserr) while writing to  file $(file) "),
    /** file memory mapped error */
    VSL_FILE_MMAP(135, "OS err #$(oserr) while mapping  a file to memory "),
    /** could not delete a tls key */
    VSL_TLS_EDELETE(136, "could not delete tls key "),
    /** file seek error */
    VSL_FILE_SEEK(137, "OS err #$(oserr) during a seek on   file $(file) "),
    /** file read error */
    VSL_FILE_READ(138, "OS err #$(oserr) while reading  file $(file)"),
    /** file fsync error */
    VSL_FILE_FSYNC(139, "OS err #$(oserr) while syncing  file $(file) to disk "),
    /** file truncate error */
    VSL_FILE_TRUNCATE(140, "OS err #$(oserr) while truncating  file $(file)"),
    /** file does not exist */
    VSL_FILE_EEXIST(141, "File $(file) does not exist   "),
    /** file access error */
    VSL_FILE_EACCES(142, "OS err #$(oserr) while accessing the file $(file) "),
    /** file exists */
    VSL_FILE_EXISTS(143, "File $(file) already exists OS err #$(oserr)  "),
    /** file end of file detected error */
    VSL_FILE_EOF(144, "End of file detected while reading file $(file) "),
    /** cannot lock file */
    VSL_FILE_UNABLE_TO_LOCK(145, "Unable to lock file "),
    /** file stat error */
    VSL_FILE_STAT(146, "OS err #$(oserr) during stat on file $(file)"),
    /** thr join error */
    VSL_THR_JOIN(147, "OS err #$(oserr) while waiting to join a thread "),
    /** trace file version mismatch */
    VSL_TRACE_WRONG_VERSION(148,
            "incompatible trace file version. You may want to rename/remove the old trace file (typically .systrace file in database directory or entry against trace_file parameter in profile.be). "),
    /** OS function call error */
    VSL_OSERR(149, "OS function '$(osfunc)' failed with err '$(oserr)' "),
    /** Can't open Dynmaic Library for loading */
    VSL_DL_OPENFAILED(150, "Cannot open Library for loading "),
    /** Can't close Dynamic Library for loading */
    VSL_DL_CLOSEFAILED(151, "Cannot close Library for loading "),
    /** Invalid handle */
    VSL_DL_INVALIDHANDLE(152, "Invalid Handle  "),
    /** Invalid symbol */
    VSL_DL_INVALIDSYM(153, "Invalid Symbol "),
    /** password too long */
    VSL_PASSWD_EXCEEDSSIZE(154, "Password size exceeds 256 "),
    /** can't read password from terminal */
    VSL_CANNOT_GET_PASSWD(155,
            "Cannot get password from terminal with OS err #$(oserr) "),
    /** Invalid device or file */
    VSL_RAWDEV_DISK_DESC_TYPE(156,
            "Device description error "),
    /** can't delete directory */
    VSL_DIR_DELETE_FAILED(157, "OS err #$(oserr) while deleting directory "),
    /** entry is not a directory */
    VSL_DIR_NOT_A_DIRECTORY(158, "The specified path is not a directory "),
    /** entry is not accessable */
    VSL_DIR_NOACCESS(159, "Database directory not found or no access permission "),
    /** no server ports defined */
    VSL_ENOVERSANTPORTS(161, "BRALEVO_SERVER_PORTS not defined "),
    /** Event initializing err */
    VSL_EV_INIT(162, "OS err #$(oserr) while initializing a event object "),
    /** File Close err */
    VSL_FILE_CLOSE(163, "OS err #$(oserr) while closing file "),
    /** Trace file shrink request */
    VSL_TRACE_CANNOT_SHRINK(164, "Cannot shrink the trace file at run-time "),

    // storage manager
    /** unknown error */
    SM_E_UNKNOWN(1000, "Unknown error "),
    /** internal server error in storage manager */
    SM_E_INTERNAL(1001, "Internal SM error "),
    /** invalid evaluation operator */
    SM_E_BAD_NODE_OPER(1002, "Invalid evaluation operator "),
    /** bad parameter */
    SM_E_BAD_PARAM(1003, "Invalid internal function parameter "),
    /** too many terms */
    SM_E_TOO_MANY_BOOLEANS(1004, "Too many boolean terms "),
    /** invalid key length */
    SM_E_BAD_KEY_LENGTH(1005, "Invalid key value length "),
    /** compare operator bad */
    SM_E_BAD_COMPARATOR(1006, "Invalid comparison operator "),
    /** user input parameter is invalid */
    SM_E_BAD_USER_PARAM(1007, "Invalid user input parameter "),
    /** access mode bad */
    SM_E_BAD_ACCESS_MODE(1008, "Invalid access mode "),
    /** key not found in index when key exactly match */
    SM_E_KEY_NOT_FOUND(1009, "Key $(key) cannot be found "),
    /** cursor access invalid page */
    SM_E_BAD_CSR_POSITION(1010,
            "The cursor accessed invalid page or dropped page "),
    /** domain specified bad */
    SM_E_BAD_DOMAIN_TYPE(1011, "Invalid domain specified for attribute "),
    /** too many indexes */
    SM_E_TOO_MANY_INDEXES(1013, "Too many indexes "),
    /** index does not exist */
    SM_E_INDEX_NOT_FOUND(1014, "Index cannot be found $(class) $(attr) "),
    /** cursor type wrong */
    SM_E_BAD_CURSOR_TYPE(1015, "Invalid cursor type "),
    /** attribute type wrong */
    SM_E_BAD_ATT_TYPE(1017, "Invalid attribute type "),
    /** invalid name length */
    SM_E_BAD_NAME_LENGTH(1018, "Invalid name length "),
    /** invalid volume */
    SM_E_VOL_NOT_FOUND(1019, "Volume not found "),
    /** invalid index name */
    SM_E_NDX_NOT_FOUND(1020, "Index not found "),
    /** class does not exist */
    SM_E_CLS_NOT_FOUND(1021, "Class not found "),
    /** cursor not open */
    SM_E_CSR_NOT_OPENED(1027, "Cursor is not open "),
    /** id not in catalog */
    SM_E_ID_NOT_FOUND(1028, "Id not found in the catalog "),
    /** object cannot be found by loid */
    SM_E_NO_SUCH_OBJECT(1030, "No such object, loid = $(loid) "),
    /** invalid indexid */
    SM_E_BAD_NDX_ID(1031, "Bad index id "),
    /** invalid index cursor */
    SM_E_BAD_CSR_ID(1032, "Invalid cursor id "),
    /** out of cursor space */
    SM_E_OUT_OF_CSR_SPACE(1033, "Out of cursor space "),
    /** invalid attr evaluation */
    SM_E_BAD_OPER(1034, "Invalid evaluation operator "),
    /** invalid read offset */
    SM_E_BAD_READ_OFFSET(1035, "Invalid read offset "),
    /** invalid read length */
    SM_E_BAD_READ_LEN(1036, "Invalid read length "),
    /** no space */
    SM_E_NO_SPACE(1037, "No space "),
    /** system segments not found */
    SM_E_NO_SYS_SEGMENTS(1038, "System segments not found "),
    /** error removing anon table */
    SM_E_REMOVE_AT_SEG(1039, "Error removing AT segment "),
    /** id already exists */
    SM_E_ID_EXISTS(1040, "Id already exists "),
    /** object id does not exist */
    SM_E_OBJID_NOT_FOUND(1041, "Object id not found "),
    /** segment exists */
    SM_E_SEG_EXISTS(1042, "Segment already exists "),
    /** segment does not exist */
    SM_E_SEG_NOT_FOUND(1043, "Segment not found "),
    /** segment has records */
    SM_E_SEG_NOT_EMPTY(1044, "Segment not empty "),
    /** class exists */
    SM_E_CLS_EXISTS(1045, "Class already exists "),
    /** class table has records */
    SM_E_CLS_NOT_EMPTY(1046, "Class not empty "),
    /** buffer too small */
    SM_E_BAD_BUFFER_SIZE(1047, "Buffer size too small "),
    /** invalid system segment id */
    SM_E_BAD_SYS_SEG_ID(1048, "Invalid system segment id "),
    /** name already exists */
    SM_E_NAME_EXISTS(1049, "Name already exists "),
    /** invalid segment id */
    SM_E_BAD_SEG_ID(1050, "Invalid segment id "),
    /** invalid class id */
    SM_E_BAD_CLS_ID(1051, "Invalid class id "),
    /** invalid class name */
    SM_E_BAD_CLS_NAME(1053, "Invalid class name "),
    /** system classes cannot be removed */
    SM_E_REMOVE_SYS_CLS(1054, "Error removing system class "),
    /** system segments cannot be removed */
    SM_E_REMOVE_SYS_SEG(1055, "Error removing system segment "),
    /** invalid segment name */
    SM_E_BAD_SEG_NAME(1056, "Invalid segment name "),
    /** invalid system class id */
    SM_E_BAD_SYS_CLS_ID(1057, "Invalid sys class id "),
    /** invalid class type */
    SM_E_BAD_CLS_TYPE(1064, "Invalid class type "),
    /** must have attribute to call genkey */
    SM_E_ATT_NOT_FOUND(1068, "No entry in attribute-segment "),
    /** no entry in id segment */
    SM_E_IDS_NOT_FOUND(1071, "No entry in id segment "),
    /** invalidate segment info */
    SM_E_SEGMENT_REFCNT(1072, "Invalidate segment reference count (0) "),
    /** no entry in segment-segment */
    SM_E_SEGMENT_NOT_FOUND(1073, "No entry in segment-segment "),
    /** invalidate segment info */
    SM_E_SEGMENT_OWNERCNT(1074, "Segment owner count error "),
    /** invalidate segment info */
    SM_E_SEGMENT_OPEN_ERROR(1075, "Segment open error "),
    /** invalided segment to delete index */
    SM_E_NDXSEG_NOT_FOUND(1076, "Index segment not found "),
    /** no more file table entries */
    SM_E_MAX_OPENFILES(1077, "Number of open files already maximum "),
    /** bad segment id in class table */
    SM_E_CLS_SEG_NOT_FOUND(1078, "Class segment not found "),
    /** bad segment id in index table */
    SM_E_NDX_SEG_NOT_FOUND(1079, "Index segment not found "),
    /** index type not compatible with key type */
    SM_E_BAD_NDX_TYPE(1080, "Wrong index type "),

    // SM recovery
    /** inconsistent tailmo information */
    SM_E_BAD_MO_TAILINFO(1081,
            "Inconsistent medium object tail information "),
    /** cannot add volume */
    SM_E_OUT_OF_VOL_SPACE(1083, "all volumes exhausted "),
    /** SDA has crashed */
    SM_E_SDA_CRASHED(1099, "SDA has crashed "),
    /** out of back end heap memory */
    SM_E_NOMEM(1100, "Out of backend heap memory "),
    /** fatal error */
    SM_E_FATAL(1102,
            "Storage manager encountered fatal error %d at file %s , line %d "),
    /** SDA initialization failed */
    SM_E_SDA_INIT(1103,
            "Error in Storage manage shared memory initialization "),
    /** key conversion function: key underflow */
    SM_E_CNVT_UNDERFLOW(1104, "key conversion underflow "),
    /** key conversion function: key overflow */
    SM_E_CNVT_OVERFLOW(1105, "key conversion overflow "),
    /** key conversion function: incompatible comparator */
    SM_E_CNVT_WRONG_TYPE(1106, "invalid type for key conversion "),
    /** incompatible or invalid type found */
    SM_E_INCOMPAT_KEY_TYPE(1107, "incompatible key type "),
    /** multivalue path query not yet implemented */
    SM_E_MULTIVALUED_PATH(1108,
            "Multi-valued path attrs are not allowed here "),
    /** query path on an attribute value that does not exist */
    SM_E_INCOMPLETE_PATH(1109,
            "An object reference in the query path is NULL "),
    /** system table defragmentation already running */
    SM_E_DEFRAG_RUNNING(1110,
            "Cannot start system table defragmentation. A previous instance of the defragmentation is already running "),
    /** system table defragmentation not running */
    SM_E_DEFRAG_NOT_RUNNING(1111,
            "Cannot stop system table defragmentation. Defragmentation is not running "),
    /** invalid parameter with invalid value */
    SM_E_INVALID_PARAM_VAL(1112, "Invalid parameter value."),
    /** page does not belong to segment */
    SM_E_WRONG_PAGE(1113,
            "This page does not belong to the segment, pid = $(pid) "),
    /** activity cancelled by task manager */
    SM_E_CANCELLED(1114, "Acitivity Cancelled "),
    /** cursor needs repositioning */
    SM_E_CSR_NEEDS_REPOS(1115,
            "During index scan cursor needs a repositioning "),
    SM_TOO_MANY_INDEXED_ATTRIBUTES(1116,
            "Too many Indexed Attributes "),
    SM_INDEXNAME_TOO_LONG(1117, "IndexName is bound by O_MAX_INDEXNAME "),
    SM_E_REQUIRED_ATTRIBUTES(1118, "Required Attribute(s) "),
    SM_E_ATTRIBUTES_NOT_MATCHING(1119,
            "Attributes are not matching with the Indexed attribute "),
    SM_E_INDEX_ALREADY_EXISTS(1120,
            "Index already exists on this combination "),
    SM_INVALID_ATTRIBUTE_IN_COMPOUNDINDEX(1121,
            "Invalid attribute in compound index "),
    SM_CATALOG_ATTRIBUTE_LOAD_ERROR(1122,
            "Catalog attribute load error "),
    SM_CATALOG_INDEX_LOAD_ERROR(1123, "Catalog index load error "),
    SM_CATALOG_CLASS_NOT_FOUND(1124,
            "Class $(key) cannot be found in catalog "),
    SM_INDEXNAME_REQUIRED(1125, "Indexname required "),
    SM_NO_COMPOUND_HASH_INDEX(1126,
            "No compound Hash index supported "),
    SM_DROP_ATTR_FROM_COMPOUND_INDEX(1127,
            "An attribute that is part of an compound index cannot be dropped "),
    SM_NO_COMPOUND_INDEX_SUPPORT(1128,
            "Server does not support indexes with names or compound indexes "),
    SM_INVALID_COMPOUND_INDEX_ATTRIBUTE_POSITION(1129,
            "Collection attribute must be last in the attribute " +
            "list of a compound index definition"),
    SM_COLLECTION_ATTR_NOT_INDEXALBE(1130,
            "Collection attributes cannot be indexed"),
    /**
     * Codes jump from 1130 to 1400 here. There are no constants for the codes in between, so
     * valueOf(int) returns null for them.
     */
    SM_E_TASK_NOT_FOUND(1400, "Task not found "),
    SM_E_TASK_ALREADY_RUNNING(1401, "Task already running "),
    SM_E_TASK_EXISTS(1402, "Task already exists "),
    SM_E_TASK_NO_SUBTASKS(1403, "No subtask for task "),
    SM_E_TASK_COMPACT_CLS_RUNNING(1404, "Compaction already running on " +
            "class $(class) "),
    SM_E_TASK_COMPACT_CLS_SCHEDULED(1405, "Compaction already scheduled " +
            "for class $(class) "),
    SM_E_TASK_INVALID_ACTION(1406, "Action for Task Manager is invalid "),
    SM_E_TASK_CANCELLED(1407, "Task has been canceled "),
    SM_E_TASK_TABLE_FULL(1408,
            "Task table is full. Please check your " +
            "task_table_max_entries setting in profile.be or adjust your " +
            "task table watermarks accordingly "),
    SM_E_TASK_UNKNOWN_TYPE(1409,
            "This task type is not recognized by the server "),
    // SM_restore
    /** invalid parameter to logging interface */
    SM_LOG_INVALID_PARM(2500, "Invalid parameter to logging interface "),
    /** no active transaction */
    SM_LOG_NO_ACTIVE_TR(2501, "No active transaction "),
    /** fatal unrecoverable error */
    SM_LOG_FATAL(2502, "Fatal unrecoverable error "),
    /** can't extent a raw device file */
    SM_LOG_CANNOT_EXTEND(2503, "raw device, can not extend log file "),
    /** invalid physical address */
    SM_LOG_NO_LOG_ADR(2504, "Invalid log record address "),
    /** physical log out of space  */
    SM_LOG_NO_PLOG_SPACE(2505, "Out of physical log file space "),
    /** logical log out of space  */
    SM_LOG_NO_LLOG_SPACE(2506, "Out of logical log file space "),
    /** no physical log volume ( in shared memory ) */
    SM_LOG_NO_PLOG_FILE(2507, "No/invalid physical log volume "),
    /** no logical log volume ( in shared memory ) */
    SM_LOG_NO_LLOG_FILE(2508, "No/invalid logical log volume "),
    /** log file packing problem */
    SM_LOG_NOPACKSPACE(2509, "Unable to re-organize/pack file "),
    /** invalid physical log version */
    SM_LOG_INVALID_PLOG(2510,
            "Invalid physical log version, physical " +
            "recovery disabled "),
    /** invalid logical log version */
    SM_LOG_INVALID_LLOG(2511,
            "Invalid logical log version, logical " +
            "recovery disabled "),
    /** log file version does not match log lib/utility */
    SM_LOG_INCOMPAT_VERSION(2512,
            "Log file and utility versions are " +
            "incompatible "),
    /** deferred begin does not point to begin record */
    SM_LOG_BAD_BGN_REC(2513, "Deferred begin record is wrong "),
    /** log record inconsistency */
    SM_LOG_BAD_LOGPTR(2514, "Log Pointer corrupted "),
    /** no parent log pointer */
    SM_LOG_NO_PARENT_TR(2515, "No parent log pointer "),
    /** calc. log p.p. or address overflows */
    SM_LOG_OVERFLOW(2516, "Number overflow "),
    /** Log memory has been corrupted */
    SM_LOG_MEM_CORRUPTED(2517, "Log memory corrupted "),
    /** Log file corrupted. */
    SM_LOG_FILE_CORRUPTED(2518, "Log file corrupted "),
    /** uid too small */
    SM_LOG_UIDTOOSMALL(2519, "Invalid uid "),
    /** in disable log cp .  */
    SM_LOG_DISABLE_CP(2520, "Error in disable log CP "),
    /** plog file not empty .  */
    SM_LOG_PLOG_NOT_EMPTY(2521, "Plog file not empty "),
    /** llog file not empty .  */
    SM_LOG_LLOG_NOT_EMPTY(2522, "Llog file not empty "),
    /** plog cannot be extended .  */
    SM_LOG_CANNOT_EXTEND_PLOG(2523,
            "Plog cannot be extended. Either there is insufficient space in the filesystem/device, or, the Plog has already reached its maximum size "),
    /** llog cannot be extended .  */
    SM_LOG_CANNOT_EXTEND_LLOG(2524,
            "Llog cannot be extended. Either there is insufficient space in the filesystem/device, or, the Llog has already reached its maximum size "),
    /** wrong version of db recovered by log */
    SM_LOG_WRONG_DB_VERSION(2525,
            "db version not right, need to run convertdb "),
    /** plog or llog file not empty .  */
    SM_LOG_NOT_EMPTY(2526,
            "log files have to be emptied by stopdb and " +
            "startdb in order to run convertdb "),
    /** end of logical log unit reached */
    SM_LOG_END_OF_UNIT(2527,
            "end of log unit reached "),
    /** plog verification failed */
    SM_PLOG_VERIFICATION(2528,
            "plog verification failed "),
    /** log file device has an unsupported sector size */
    SM_LOG_INCOMPATIBLE_SECTOR_SIZE(2529,
            "Cannot use $(logFilePath) on a device with sector size of $(sectorSize) "),
    // SM_relation
    /** scan cursor does not exist */
    SM_E_BADCURSOR(2701, "Bad scan cursor "),
    /** wrong operation for this scan type */
    SM_E_BADSCANTYPE(2702, "Scan type incompatible with operation "),
    /** relocated record returned from a direct cursor */
    SM_E_BADRELOCATION(2703, "Incorrect relocation "),
    /** no such file number */
    SM_E_NOFILENO(2704, "File number not found "),
    /** invalid file number */
    SM_E_BADFILENO(2705, "Invalid file number "),
    /** bad scan id */
    SM_E_BADSCANID(2706, "Invalid scan id "),
    /** scan and file numbers do not match */
    SM_E_SCANFILENOTMATCH(2707, "Scan id does not match file number "),
    /** scan table full */
    SM_E_NOMOREMEMORY3(2708, "No more memory space for scan table "),
    /** update attempted on a read file */
    SM_E_ACCESSVIOLATION(2709, "Attempt to update a read file "),
    /** next relocation id does not exist */
    SM_E_NONEXTOID3(2710, "No next object id "),
    /** previous relocation id does not exist */
    SM_E_NOPREVOID3(2711, "No previous object id "),
    /** desired page not in the buffer pool */
    SM_E_PAGENOTFOUND(2712, "Page not found in buffer pool "),
    /** buffer pool cannot be freed */
    SM_E_NOFREEBUFFERS(2713, "No more free buffers "),
    /** accessing the wrong buffer */
    SM_E_WRONGBUFFER(2714, "Accessing the wrong buffer "),
    /** file id input pointer === NULL */
    SM_E_NULLFIDPARM(2715, "Null file id parameter "),
    /** page id input pointer === NULL */
    SM_E_NULLPIDPARM(2716, "Null page id parameter "),
    /** invalid file mode given */
    SM_E_BADMODEPARM(2717, "Bad file mode parameter "),
    /** timestamp not valid */
    SM_E_INVTIMESTAMP(2718, "Timestamp is invalid "),
    // SM_indxss
    /** scan on index did not find more */
    SM_E_NONEXTKEY(2719, "No next key in index "),
    /** scan on index did not find more */
    SM_E_NOPREVKEY(2720, "No previous key in index "),
    /** index scan did not find first */
    SM_E_NOFIRSTINDEX(2721, "No first key in index "),
    /** index scan did not find last */
    SM_E_NOLASTINDEX(2722, "No last key in index "),
    /** index scan did not find more  */
    SM_E_NONEXTOID2(2723,
            "Current object id is the last for this " +
            "key "),
    /** index scan did not find more  */
    SM_E_NOPREVOID2(2724,
            "Current object id is the first for this " +
            "key "),
    /** could not insert a duplicate key */
    SM_E_DUPLICATEKEY(2725, "Duplicate key $(key) found "),
    /** could not insert same key/ptr value */
    SM_E_DUPLICATEKEYPTR(2726,
            "Duplicate key found in B-tree nodes "),
    /** scan equal did not find exact key */
    SM_E_KEYNOTFOUND(2727,
            "Cannot find the key "),
    /** File has too many index types */
    SM_E_INDEXNUMTOOLARGE(2728, "Index number too large " +
            "(create index) "),
    /** Index key length too long */
    SM_E_KEYLENGTHTOOLONG(2729, "Index key length is too long "),
    /** negative slot count */
    SM_E_BADSLOTCOUNT(2730,
            "Negative slot count "),
    /** key exists in unique index file */
    SM_E_KEYALREADYEXISTS(2731, "Key $(key) already exists "),
    SM_E_FILENAMETOOLONG(2732,
            "File name too long "),
    SM_E_NOOIDMATCH(2733,
            "The index to be deleted is not found "),
    SM_E_ILLEGALCURSOR(2734, "Bad cursor for index scan "),
    // SM_volume_tbl_ss
    /** Volume not mounted */
    SM_E_VOLNOTOPEN(2735, "Volume not open "),
    /** No such file by that name is found */
    SM_E_NOSUCHFILE(2736, "No file by that name "),
    /** Volume is already open */
    SM_E_VOLALREADYOPEN(2737, "Volume already open "),
    /** A file with the given name already exists */
    SM_E_FILEALREADYEXISTS(2738, "File already exists "),
    /** for internal id array */
    SM_E_NOMOREMEMORY2(2739, "Failed to allocate memory "),
    /** number of mounted volumes exceeds limit */
    SM_E_TOOMANYVOLUMES(2740, "Too many volumes currently in use "),
    // SM_volume_tbl
    /** file was not closed before deletion */
    SM_E_FILESTILLOPEN(2741,
            "Attempt to remove a currently opened file "),
    /** open file id out of range */
    SM_E_BADOPENFILENUM(2742, "Open file id is out of range  "),
    /** open file belongs to another user */
    SM_E_WRONGUSER(2743,
            "This open file belongs to another user "),
    /** Too many files open */
    SM_E_TOOMANYOPENFILES(2744, "Too many open files "),
    // SM_file_mng
    /** mode not read, write, or update */
    SM_E_UNKNOWNMODE(2745, "Unknown access mode "),
    /** mode conflict between file and scan */
    SM_E_MODECONFLICT(2746, "Access modes conflict "),
    /** protection code could not be interpreted */
    SM_E_UNKNOWNPROT(2747, "Unknown protection mode "),
    /** user could not get file by given modes */
    SM_E_PERMISSIONDENIED(2748, "File permission denied "),
    /** file protection kept others from reading/writing */
    SM_E_NOPERMISSION(2749, "No file permission "),
    /** error while doing lseek */
    SM_E_DEVSEEKERROR(2750, "Device seek error "),
    /** error while doing read */
    SM_E_DEVREADERROR(2751, "Device read error "),
    /** error while doing write */
    SM_E_DEVWRITEERROR(2752, "Device write error "),
    /** volume could not be mounted */
    SM_E_MOUNTFAILED(2753, "Device mount failed "),
    /** volume could not be dismounted */
    SM_E_DISMOUNTFAILED(2754, "Device dismount failed "),
    /** volume has not been mounted */
    SM_E_VOLNOTMOUNTED(2755, "Referenced volume not mounted "),
    /** too many volume descriptors mounted */
    SM_E_TOOMANYVOLS(2756, "Too many volumes mounted "),
    /** too many file descriptors created */
    SM_E_TOOMANYFILES(2757, "Too many files created "),
    /** out of space on system disk volume */
    SM_E_NOSPACEONDISK(2758, "No space on system disk "),
    /** insufficient main memory */
    SM_E_NOMOREMEMORY0(2759, "Insufficient main memory "),
    /** volume number inconsistent with file number */
    SM_E_FIDPIDNOTMATCH(2760, "Volume IDs in the file id and " +
            "page id are inconsistent "),
    /** file id valid but file not in filetable */
    SM_E_FILENOTINUSE(2761, "Reference a non-existent file "),
    /** page can not be wrong page */
    SM_E_INVALIDPID(2762,
            "Invalid page number, pid = $(pid) "),
    SM_E_INVALIDFID(2763,
            "Invalid file number "),
    /** volume header destroyed */
    SM_E_BADHEADER(2764, "Bad volume header "),
    // SM_user_page
    /** source/alter a null page ID input pointer */
    SM_E_NULLPIDPTR0(2765, "Null page id pointer "),
    /** source/alter a null file ID input pointer */
    SM_E_NULLFIDPTR0(2766, "Null file id pointer "),
    /** source/alter a null memory buffer pointer */
    SM_E_NULLBUFPTR(2767, "Null memory buffer pointer "),
    /** try to create/open a file with an in use name */
    SM_E_NAMEINUSE(2768, "File name already in use "),
    /** there is no such slot number */
    SM_E_BADSLOTNUMBER(2769, "Invalid slot number "),
    /** empty slots at end of cod */
    SM_E_LISTOFEMPTYSLOTS(2770, "Empty slots at end of page "),
    SM_E_NOROOMONPAGE(2771, "No space for expansion on page "),
    // SM_user_obj
    /** source/alter a null object ID input pointer */
    SM_E_NULLOIDPTR(2772, "Null object id pointer "),
    /** input pointer is NULL */
    SM_E_NULLPIDPTR2(2773, "Null page id pointer "),
    /** input pointer is NULL */
    SM_E_NULLFIDPTR2(2774, "Null file id pointer "),
    /** input page buffer address is NULL */
    SM_E_NULLPAGEPTR(2775, "Null page buffer pointer  "),
    /** input object buffer address is NULL */
    SM_E_NULLOBJADDR(2776, "Null object buffer address "),
    /** object not resident on page ==> likely to be KILLed */
    SM_E_DELNOEXTOBJ(2777, "Deleting a non-existing object "),
    // SM_user_pgside
    /** page not associated with given file number */
    SM_E_PAGENOTINFILE(2778, "Referenced page not in file "),
    /** end of file reached */
    SM_E_ENDOFFILE(2779, "End of file reached "),
    /** object wont fit on empty page */
    SM_E_OBJWONTFIT(2780, "No space for object on this page "),
    /** object cannot be inserted */
    SM_E_CANTINSERTOBJ(2781, "Cannot insert object for unknown reason "),
    /** dismount before all files are closed */
    SM_E_VOLUMESTILLACTIVE(2782, "Attempt to dismount a volume " +
            "with open files "),
    // SM_user_long
    /** attempt to grow beyond max allowed slices */
    SM_E_NOMORESLICES(2783, "Attempt to grow a long data item " +
            "beyond limit "),
    // SM_expr
    /** bad data type in the data arrays */
    SM_E_BADDATATYPE(2784, "Bad data type detected "),
    /** bad operator in the expression syntax */
    SM_E_ILLEGALOP(2785, "Illegal operator found "),
    /** duplicated mount of same volume refused */
    SM_E_VOLMOUNTED(2786, "Volume already mounted "),
    /** duplicated creation of same volume refused */
    SM_E_VOLEXISTS(2787, "Volume already exists "),
    /** volume create failed */
    SM_E_CREATFAILED(2788, "Volume create failed "),
    /** partition of same name exists on volume */
    SM_E_PART_ALREADY_EXISTS_ON_VOL(2789,
            "Partition already exists on volume $(volume) "),
    /** va_mng returns error. */
    SM_E_VAERROR(2790, "VA internal error "),
    /** each volume can only have one partition scheme */
    SM_E_PART_SCHEME_ALREADY_EXISTS(2791,
            "Partition scheme already exists on $(name) "),
    /** partition access on non-partitioned volume */
    SM_E_PART_NOT_EXIST(2792,
            "There is no partition defined on $(name) "),
    /** User has entered an invalid password */
    SM_E_INVALID_PASSWORD(2800, "Invalid Password specified "),
    /** User does not have super user privilige */
    SM_E_CANNOT_CHANGE_PASSWORD(2801, "Cannot Change Password "),
    /** User has entered a NULL password */
    SM_E_NULL_PASSWORD(2802, "No Password "),
    /** User is not authorized to access the database */
    SM_E_INVALID_USER(2803,
            "The user has no password and is not logged into the OS as that user "),
    // LKM errors
    /** lock cannot be granted without blocking */
    SM_LOCK_WOULDBLOCK(2901, "Lock on $(loid) would have blocked process "),
    /** situation results in a deadlock */
    SM_LOCK_DEADLOCK(2902, "Deadlock detected on attempt to lock $(loid)"),
    /** lock request timed out */
    SM_LOCK_TIMEDOUT(2903, "Lock wait Timed out on $(loid)"),
    SM_LOCK_DELETED(2904, "Object deleted "),
    /** attempt to upgrade a lock not granted */
    SM_LOCK_NOUPGRADE(2905, "Lock upgrade not allowed "),
    SM_LOCK_INVALID(2906, "Invalid lock mode "),
    /** lock model changed by some other client */
    SM_LOCK_MODLM(2907, "Lock model modified "),
    /** database already exists ==> cannot lock model */
    SM_LOCK_LMNOTCHANGED(2908, "Cannot change lock model "),
    /** custom lock model is not a super set of basic lock model */
    SM_LOCK_NOTSUPER(2909,
            "Not a superset of Bralevo Standard Lock Model "),
    /** no lock found on object */
    SM_LOCK_NOLKONOBJ(2910, "Found no lock on obj "),
    /** attempt to do ops which need exclusive access */
    SM_LOCK_NO_EXCACC(2911, "Not holding exclusive access "),
    /** attempt to do ops which need own exclusive access */
    SM_LOCK_OWN_EXCACC(2912, "Own exclusive access "),
    /** time stamp changed */
    SM_LOCK_TS_CHANGED(2913, "Object may have changed "),
    // SM_tr_errors
    /** transaction already in table */
    SM_TR_EXISTS(2921, "Transaction already exists "),
    /** transaction failed */
    SM_TR_FAIL(2922, "Transaction failed "),
    /** transaction not in table */
    SM_TR_NOTFOUND(2923, "Transaction not found "),
    /** no log for xa => cannot have save point */
    SM_TR_NO_LOG(2924, "No log => no save point "),
    /** object does not have the transaction/lock hash */
    SM_TR_OBJ_NOTFOUND(2925, "Object isn't in its hash chain "),
    /** more then one lock, transaction, & object combination */
    SM_TR_MULTIPLE_LOCKS(2926,
            "Multiple locks on the same transaction " +
            "and object "),
    /** triangular transaction compatibility unresolved */
    SM_TR_COMPATIBILITY(2927,
            "Unknown relation between transactions "),
    SM_TR_LOG_RECORD_TYPE(2928,
            "Unknown log record type "),
    /** lock manager cannot process request for object/transaction pair */
    SM_TR_CANT_LOCK_OBJECT(2929, "Cannot lock object "),
    SM_TR_WRONG_COUNT(2930,
            "Number of to be recovered transaction changed "),
    SM_TR_RECOVERING(2931,
            "Recovering of distributed transactions in progress "),
    SM_TR_ALREADY_ATTACHED(2932,
            "XA transaction already active in backend "),
    SM_TR_NEW_XACTS_BLOCKED(2933,
            "Database being stopped; new transactions are blocked"),
    SM_TR_UPDATES_BLOCKED(2934,
            "Database being stopped; new updates are blocked"),
    SM_TR_ADDVOL_BLOCKED(2935,
            "Another addvol is active; addvols is blocked "),
    SM_TR_NOT_ZOMBIE(2936,
            "Transaction is not a dead/zombie transaction "),
    SM_TR_INVALID_STATE(2937,
            "Transaction is in the wrong state "),
    // SM_sda
    /** shared memory not setup by DBA */
    SM_SHM_NOT_READY(2961, "SDA not ready "),
    SM_SHM_SHUTTING_DOWN(2962, "SDA is shutting down "),
    SM_DB_IS_READONLY(2971, "Database is in read-only mode "),
    /** active transaction in database */
    SM_DB_IS_ACTIVE(2972, "active transaction in database "),
    SM_DB_IS_REPLICATED(2973, "replicated  database "),
    /** a process is looked for but not found */
    SM_PS_NOT_FOUND(2981, "Process not found "),
    /** page buffer has property of not be flushable */
    SM_CANT_FLUSH_BUFFER(2982, "Page buffer not flushable "),
    // dbinfo errors
    /** command failed on THIS architecture */
    SM_CANT_GET_CONFIG_INFO(2983, "Unable to obtain configuration info "),
    SM_KILL_FE_CLEANUP(2984, "Killing the front end cleanup process[%d] "),
    SM_KILL_BE_CLEANUP(2985, "Killing the back end cleanup process[%d] "),
    SM_KILL_PROCESS(2986, "Killing process[%d], thread[%d] "),
    // multi user mode
    /** only the DBA can access the database */
    SM_DBA_ONLY(2987, "Only the DBA can access the database currently "),
    /** only one process can access the database */
    SM_DBA_NOT_ALONE(2988, "Only one process can access the database "),
    /** set DBA-only mode already set */
    SM_DBA_MODE_SET(2989, "DBA-only mode is already set "),
    /** database is in unstartable mode */
    SM_DB_IS_UNSTARTABLE(2990, "Database is unstartable. Use dbinfo to change mode. "),
    /** setting unstartable mode already set */
    SM_UNSTARTABLE_MODE_SET(2991, "Unstartable mode is already set "),
    /** user is not on user list */
    SM_NOT_IN_USER_LIST(2994, "Not in userlist.  Use DBUSER to add. "),
    SM_E_SAMEKEYFOUND(2995, "Identical key not allowed on unique index, key = $(key) "),
    SM_E_OUTOF_CACHE_MEMORY(2996, "No BufferPool Mem Available"),
    SM_E_INVALIDBUF(2997, "Buffer not useful for reading "),
    SM_E_BUF_WRONGSIZE(2998, "Buffer with wrong size "),
    /** operation requires the database to be in multiple connection DBA-Only mode */
    SM_NEED_MULTICONNECTION_MODE(2999, "The database needs to be in multiple connection mode "),
    // rpc_defs
    /** input argument to rpc call pointer */
    NET_EINPTR(3000, "Invalid pointer (condef)  "),
    /**
     * The trailing spaces in this group are part of the message. getMessage() returns them and
     * toString() prints them.
     */
    NET_ETIMEO(3001, "Network layer timeout     "),
    NET_ENOMEM(3002, "Unable to allocate memory "),
    NET_ENOPN(3003, "Connection is not opened  "),
    NET_EREAD(3004, "Network layer read error  "),
    NET_EWRITE(3005, "Network layer write error "),
    /** Can't get localhost name */
    NET_ENODNAM(3006, "Unable to obtain node name "),
    /** RPC function not implemented ( In OBE server ) */
    NET_INVREQ(3007, "Invalid RPC function\t     "),
    NET_INVHOST(3008, "Invalid host name ($(string)), OS error = #$(oserr)"),
    NET_ECONNECT(3009, "Low level connect error   "),
    NET_TCP_ESOCK(3010, "Error obtaining socket    "),
    NET_INVUSRNM(3011, "Invalid user name/password string ($(string))  "),
    NET_INVCONSTR(3012, "Invalid connection string "),
    NET_ENOSTREAM(3013, "Expected stream to follow "),
    NET_INVREQ2(3014, "Invalid request (lower level)  "),
    NET_EPCREAT(3015, "Unable to start local OBE "),
    NET_ECONLOST(3016, "Network connection lost   "),
    NET_E2MANYOBJ(3017, "Read/write object count exceeded  "),
    /** can't read environment variable */
    NET_ENOOSCGRP(3018, "OSC_GROUP not on host "),
    /** null driver called */
    NET_NULLDRVR(3019, "Null driver called        "),
    /** can't get tcp services */
    NET_INVSERV(3020, "Invalid service ($(string)), OS err #$(oserr) "),
    /** Unable to purge a stream */
    NET_PURGE_STREAM(3021, "Unable to purge stream "),
    /** Invalid server process info */
    NET_INVSERV_INFO(3022, "Invalid server process info "),
    /** Invalid network type */
    NET_NETWORK_TYPE(3023, "Invalid network type for server "),
    /** transport initialization error */
    NET_NETINIT(3024, "Unable to init server network "),
    /** Undocumented internal error */
    NET_INTERNAL(3025, "Internal error "),
    /** unable to get initial message */
    NET_INITMSG(3026, "Unable to get initial message "),
    /** Unable to get client name */
    NET_CLIENT_NAME(3027, "Unable to get peer name of client "),
    /** Unable to get root path */
    NET_ROOTPATH(3029, "Unable to obtain root path "),
    /** Unable to exec backend server */
    NET_EXECSERV(3030, "Unable to exec backend server "),
    /** user is not on user list */
    NET_NOT_IN_USERLIST(3031, "Not in userlist.  Use DBUSER to add. "),
    /** No polling information received yet */
    NET_NO_POLLING_YET(3032, "Polling has not come in yet "),
    /** RPC calls are no longer supported. */
    NET_OBSOLETE(3033, "RPC is no longer supported. "),
    /** RPC calls not yet implemented. */
    NET_UNIMPLEMENTED(3034, "RPC is not yet implemented "),
    /** Authentication failed. */
    NET_EACCESS(3035, "User authentication failed "),
    /** RW Connection String Required. */
    NET_RW_ACCESS_REQUIRED(3036, "Read/Write access is required "),
    /** threads library required. */
    NET_THREADS_REQUIRED(3037, "You must link with the threads library to use 1p connections "),
    /** All ports are in use. */
    NET_NO_UNUSED_PORT(3038, "Cannot find an unused port, all ports specified in BRALEVO_SERVER_PORTS are in use"),
    /** Convertion between ANSI32 and ANSI64. */
    NET_XID_CONVERTION_ERR(3039, "Convert xid from 32/64 bit to 64/32 bit failed"),
    NET_RETRY(3040,
            "Local server did not receive a response from an authoritative server.  Try again later, OS err #$(oserr) "),
    NET_NO_RECOVERY(3041,
            "An unrecoverable error occurred, OS err #$(oserr)"),
    NET_NO_ADDRESS(3042,
            "The hostname ($(string)) is valid but does not have an Internet address at the " +
            "name server, OS err #$(oserr) "),
    NET_SERVICE_UNAVAILABLE(3043,
            "None of the name services configured are " +
            "running or available, OS err #$(oserr)"),
    NET_NO_NAME(3044,
            "The requested address parameter ($(string)) is valid but " +
            "does not have a name at the name server, OS err #$(oserr) "),
    NET_EINVALIDPORTS(3045, "BRALEVO_SERVER_PORTS contains invalid value "),
    NET_VERSION_MISMATCH(3046,
            "RPC version mismatch. The client API version " +
            "is newer than the server, it is recommended that your upgrade your server "),
    NET_SIGNAL_RECEIVED(3047,
            "A network related system call received a " + "signal (errno was EINTR) "),
    /**
     * Takes a string, an integer and a string, in that order.
     */
    NET_MSG_CORRUPTED(3048,
            "A network message is corrupted. [rpc_mgetBE] File:%s Line:%d RPC: %s"),
    /**
     * The message is empty, so toString() for code 3999 ends in ": " with nothing after it.
     */
    NET_CEILING(3999,
            ""),
    /** session id not in the session table */
    OM_SE_NOT_FOUND(4000, "Not in the session "),
    /** already in a session */
    OM_SE_ALREADY_IN(4001, "Already in a session "),
    /** session with the same name exists */
    OM_SE_NAME_EXISTS(4002, "Session name exists "),
    /** bad session arguments */
    OM_SE_INVAL(4003, "Invalid argument "),
    /** child processes cannot create sessions */
    OM_SE_NOT_PARENT(4004, "Not a parent process "),
    /** child processes cannot join sessions */
    OM_SE_PARENT(4005, "Parent process "),
    /** no such session for dynamic */
    OM_SE_NO_SESSION(4006, "No session to join "),
    /** when application uses static shared mode */
    OM_SE_NO_JOIN(4007, "No dynamic join in "),
    /** bad username for o_beginsession */
    OM_SE_INVAL_USERNAME(4008, "Invalid username "),
    /** bad session name for  o_beginsession */
    OM_SE_INVAL_SESSNAME(4009, "Invalid session name "),
    /** got other shared api without doing o_beginthread */
    OM_SE_NOT_IN_THREAD(4010, "o_beginthread must be called "),
    /** in thread time function was called */
    OM_SE_IN_THREAD(4011, "o_beginthread already called "),
    /** makro cannot invoke o_setsession */
    OM_SE_NOT_IN_SESSION(4012, "o_setsession must be called "),
    /** id not in shared or static session table */
    OM_SE_NOT_IN_TABLE(4013, "invalid session specified "),
    /** pid is wrong */
    OM_SE_INVALID_PID(4014, "invalid process id "),
    /** need thread safe option */
    OM_SE_NOT_THREAD_SAFE(4015, "O_THREAD option required "),
    /** unsupported option in createdb -p */
    OM_SE_SHARE_UNSUPPORTED(4016, "O_SHARE option unsupported "),
    /** cannot create threaded sessions in single processing mode */
    OM_SE_THREADS_REQUIRED(4017,
            "You must link with the threads library to use " +
            "shared or threaded sessions "),
    OM_BAD_OPTIONS(4018,
            "Invalid options specified by user "),
    /** cannot join PS in use  */
    OM_SE_SESSION_IN_USE(4019, "Session is in use by other threads "),
    /** error opening the FE lock file  */
    OM_SE_FE_LOCKFILE_ERR(4020, "Error opening the FE lock file "),

    // transaction errors
    /** Transaction was not found in session list. */
    OM_TR_NOT_EXISTS(4021, "No such transaction "),
    /** Transaction already exists in session's transaction list. */
    OM_TR_EXISTS(4024, "Transaction already exists "),
    /** Invalid action. */
    OM_TR_INVAL_ACTION(4025, "Invalid action "),
    OM_TR_NO_LOGGING(4026, "Logging not turned on "),
    // commit/abort restrictions
    OM_TR_IS_ABORTABLE(4027, "Current transaction is abortable "),
    OM_TR_JOIN_IMPLICIT(4028, "Cannot end transaction implicitly started by o_joinsession. "),
    OM_TR_BEGIN_IMPLICIT(4029, "Cannot end transaction implicitly started by o_beginsession. "),
    /** only started transactions unless soft_trans set */
    OM_TR_IMPLICIT(4030, "Cannot end implicitly started transaction. "),
    /** only parent can commit/abort */
    OM_TR_PARENT_PROC(4031, "Child process cannot end a transaction in the parent process. "),
    OM_TR_INVAL_TRNAME(4032, "Invalid short transaction name. "),
    OM_TR_INVAL_LONG_TRNAME(4033, "Invalid long transaction name. "),
    OM_TR_BEGIN_FAIL(4034, "Cannot begin transaction "),
    OM_TR_DBDOWN(4035, "database is down at commit time "),
    OM_TR_INVALID_TS(4036, "Failed time stamp validation "),
    /** primary XID is invalid */
    OM_TR_INVALID_XID(4037, "Transaction has either incorrect or no xid "),
    /** primary database is down */
    OM_TR_PRIMDBDOWN(4038, "Primary database $(dbname) is down at commit time "),
    /** replica database is down */
    OM_TR_REPDBDOWN(4039, "Replica database $(dbname) is down at commit time "),
    /** replica db is already connected */
    OM_SE_ALREADY_CONNECTED(4040, "Already connected to the database "),
    /** process not found in shm */
    OM_PS_NOT_FOUND(4041, "No such process "),
    /** too many arguments to proc_getinfo */
    OM_PS_NARGS(4042, "Too many arguments "),
    /** requesting proc has to wait */
    OM_PS_WAITING(4043, "Waiting by someone else "),
    /** pid of process with no root in sess */
    OM_PS_NO_ROOT(4044, "process has no root act "),
    /** used for xcreate and auto-start */
    OM_SHM_NOT_READY(4061, "ODA not ready "),
    /** only detects mismatch in stack size and given size since size != code  */
    OM_ODA_STACK_SIZE(4062, "Stack size mismatch "),
    OM_INVALID_OID_TABLE(4063,
            "Invalid object id table"),
    OM_INVALID_CLASS_TABLE(4064,
            "Invalid class name table "),

    // database start errors
    OM_DB_NOT_FOUND(4081, "Not connected to this DB "),
    /** shared memory disappeared ( dba killed it ) */
    OM_DB_NOT_STARTED(4082, "Cannot start this DB "),
    /** bad database name assigned in linked list */
    OM_DB_NAME_INVALID(4083,
            "Invalid DB name or not connected "),
    /** Max processes (fe profile parameter) connected */
    OM_DB_TOO_MANY_CONN(4084, "Increase estimated_connections fe profile parameter "),
    /** disconnectdb attempted on primary DB */
    OM_DB_CANT_DISCONN_PRIM(4085, "Can't disconnect primary db "),
    /** personal database other than the first one connected */
    OM_DB_PERSONAL(4086, "Non-primary connection to personal database "),
    /** cannot disconnect a database with dirty objects */
    OM_DB_DISCONN_DIRTY(4087,
            "Cannot disconnect a database with dirty objects (commit or rollback before disconnecting) "),
    OM_DB_LIST_DB_NOT_FOUND(4088,
            "Database cannot be found in this logical database "),
    OM_DB_LIST_NOT_FOUND(4089,
            "Logical database was not initialized "),
    OM_DB_LIST_EXISTS(4090,
            "Logical database already exists "),
    /** datavolume has run out of space */
    OM_DB_OUT_OF_SPACE(4091, "Database out of DataVolume Space "),
    /** another connected database reports the same dbid */
    OM_DB_DBID_CONFLICT(4092,
            "Database $(newdb) reports same DBID ($dbid) as connected database ($olddb). "),

    // Persistent Lock Errors
    OM_LO_FE_IN_USE(4101, "Long transaction in use "),
    OM_LO_FE_INVAL_OBJECT(4102, "Unknown object "),
    OM_LO_FE_NO_LONG_TR(4103,
            "No long transaction operations "),
    OM_LO_FE_NO_PRIMARY(4104,
            "No persistent lock to primary DB "),
    OM_LO_BE_WOULDBLOCK(4107, "Persistent lock would have blocked process "),
    OM_LO_FE_INVAL(4108, "Invalid argument for p-lock"),
    OM_LO_BE_LOCK_BROKEN(4109, "Soft lock was broken "),
    OM_LO_BE_NO_UPGRADE(4110, "Lock cannot be upgraded "),
    OM_LO_BE_NOTFOUND(4112, "Lock not found "),
    OM_LO_RESERVED(4113,
            "cannot lock comp object "),
    /**
     * Same text as OM_LO_FE_INVAL (4108). Message texts are not unique across constants, so
     * identify an error by its code or name, never by its message.
     */
    OM_LO_BE_INVAL(4114, "Invalid argument for p-lock"),
    OM_LO_BE_INCOMPAT(4115, "incompatible p-locks "),
    OM_LO_PLOCK_NOTFOUND(4116,
            "Cannot get persistent lock info "),

    // profile parsing errors
    OM_PROF_DONE(4121, "Processing completed "),
    OM_PROF_SYNTAX(4122, "Syntax error "),
    OM_PROF_NEGATIVE(4123, "Negative number "),
    OM_PROF_FILE(4124, "Cannot open file "),
    OM_PROF_EOF(4125, "Unexpected EOF "),
    /** internal OM error */
    OM_INTERNAL_ERROR(4126, "Internal OM error "),
    /** no more FE heap memory */
    OM_HEAP_NOMEM(4161, "Out of front-end heap memory "),
    OM_COD_PAGE_INFO(4163,
            "Invalid cod page info "),
    OM_COD_ALIGNMENT(4164,
            "COD is aligned wrong "),

    /** Lock model object is already in the system obj table */
    OM_LK_MODELEXISTS(4201,
            "Lock model object exists "),
    /** Lock model size not equal object size */
    OM_LK_MODELSIZE(4202,
            "Lock model size mismatch "),
    /** Wrong size of lock model table */
    OM_LK_MODELTABLESIZE(4203,
            "Lock model table size mismatch "),
    /** Operation not allowed */
    OM_LK_NOTALLOWED(4204,
            "Operation not allowed "),
    /** Lock model object is not in the system obj table */
    OM_LK_MODELNOTFOUND(4205,
            "Lock model object not found "),
    /** two or more lm objects in the system obj table */
    OM_LK_MODELNOTUNIQUE(4206,
            "Duplicate lock models "),
    /**
     * These are declared as 4230 and 4231, followed by 4229. ordinal() and values() follow the
     * written order, not the numeric code, so sorting by code requires getCode().
     */
    OM_SERIAL_NEG_ADD(4230,
            "Negative addend to serial number "),
    OM_SERIAL_OVERFLOW(4231,
            "Serial number overflow "),
    /** Replica db err. */
    OM_REPLICA_DB_MISMATCH(4229,
            "Replica db does not match primary db "),
    OM_REPLICA_MISMATCH(4232,
            "Replica db information mismatch "),
    OM_REPLICA_DOUBLE_FAIL(4233,
            "Both replica database pair fail "),
    OM_REPLICA_WRONG_LIST(4234,
            "Illegal replication deferred list"),
    /** Network Partition. */
    OM_REPLICA_NET_PARTITION(4235,
            "Network Partition Error "),
    OM_REPLICA_SYN_FAIL(4236,
            "Database unavailable for synchronization "),
    OM_REPLICA_SYN_DONE(4237,
            "Sync. to replica is done "),
    /** Polling gets recursive failure */
    OM_REPLICA_REC_FAIL(4238,
            "Recursive failure during polling "),
    OM_FE_DELETE_VERSIONED_OBJS(4239,
            "Let front end delete generic or versioned objects "),
    OM_REPLICA_UNSUPPORTED(4240,
            "API does not support replication "),
    OM_SYMT_TABLE_NOT_FOUND(4241,
            "Symbol table could not be found "),
    /** active external transactions present */
    OM_REP_ACTIVE_XA_XACT(4242,
            "Active external transactions present "),
    /** Commit failures due to database failure */
    OM_REP_TR_CANT_COMMIT(4243,
            "Could not commit the transaction because " +
            "concerned fts database $(dbname) is down. "),
    // statistics errors
    /** can't use automatic collection command file */
    STAT_AUTOCOLLECT_OPEN(4260, "Could not open statistics automatic collection file. "),
    STAT_AUTOCOLLECT_NOT_STARTED(4261, "Statistics automatic collection is not turned on. "),
    STAT_AUTOCOLLECT_ALREADY_STARTED(4262, "Statistics automatic collection is already turned on. "),
    /** can't find string in errcount */
    STAT_ERRORTABLE_NO_MATCH(4263, "Error or message not found in error table. "),
    /** failed parsing time specified by user */
    STAT_BAD_TIME_ENV(4264,
            "Could not parse BRALEVO_STAT_TIME " +
            "environment variable. "),
    /** failed parsing stats specified by user */
    STAT_BAD_STATS_ENV(4265,
            "Could not parse BRALEVO_STAT_STATS " +
            "environment variable. "),
    /** failed parsing funcs specified by user */
    STAT_BAD_FUNCS_ENV(4266,
            "Could not parse BRALEVO_STAT_FUNCS " +
            "environment variable. "),
    /** can't write to file */
    STAT_FILE_WRITE(4267, "Error writing to statistics automatic collection file. "),
    /** statistic not defined */
    STAT_INVALID_STATISTIC(4268, "Invalid statistic "),
    /** some required statistic was not found */
    STAT_MISSING_STATISTIC(4269, "Missing one or more statistic "),
    // Component manager errors
    OM_CM_WRONG_MODE(4280,
            "o_beginsession must use O_CONFIG option "),
    OM_CM_INCOMPATIBLE(4281,
            "CM does not work with versioned objects or " +
            "checkin/checkout "),
    OM_CM_ISSMART(4282,
            "Object itself is a smart object. Hence operations " +
            "like o_cmsetsmart, o_cmgetsmart are not allowed on it "),
    OM_CM_ISNOTSMART(4283,
            "Cannot apply smart object function on " +
            "non-smart objects "),
    OM_CM_HAS_MEMBERS(4284,
            "invalid delete operation attempted on a smart object " +
            "which is associated with target objects "),
    OM_CM_HAS_SMART(4285,
            "invalid delete operation. attempted to delete a " +
            "target object which has a smart object "),
    /** cannot invalidate the composition of this target object as it is a composite object */
    OM_CM_INVALID_MIGRATE(4286, ""),
    /** cannot find the smart object class in the database */
    OM_CM_NO_SMART_CLASS(4287,
            "cannot find the class for smart objects "),
    // VQL parser errors
    OM_PSR_NOMEM(4341, "VQL PARSE ERR: Parser unable to allocate memory "),
    OM_PSR_NULLQUERY(4342, "Null query statement "),
    /**
     * The escaped quotes become literal double quotes around the $(token) placeholder.
     */
    OM_PSR_SYNTAX_ERROR(4343, "VQL PARSE ERR: $(errmsg): on/near token \"$(token)\". "),
    OM_PSR_MIXED_TYPE(4344, "VQL PARSE ERR: Mixed types in set of constants. "),
    OM_PSR_TYPE_OVERFLOW(4345, "VQL PARSE ERR: Value $(string) overflows or underflows $(type) type. "),
    OM_PSR_SET_PREDICATE_NOT_SUPPORTED(4346,
            "VQL PARSE ERR: Multi-value constant in predicate is not supported in this release. "),
    OM_PSR_ATTR_NOT_FOUND_IN_DOMAIN(4347,
            "VQL PARSE ERR: Attribute $(attr) not in domain: $(domain) "),
    OM_PSR_DOMAIN_NOT_FOUND(4348, "VQL PARSE ERR: Domain: $(domain) not found. "),
    OM_PSR_NOT_AGG_TO_SCALAR(4349, "VQL PARSE ERR: Cant assign aggregate to scalar "),
    OM_PSR_NOT_AGG_OF_CHAR(4350, "VQL PARSE ERR: Aggregates of char not yet supported. "),
    OM_PSR_UNSUPPORTED_DBTYPE(4351,
            "VQL PARSE ERR: Encounter Bralevo Type  that is not yet supported. "),
    OM_PSR_OBJCLASS_NOT_FOUND(4352,
            "VQL PARSE ERR: Class for object $(object) not found. "),
    OM_PSR_ATTRCLASS_NOT_FOUND(4353,
            "VQL PARSE ERR: Domain for attribute $(attr) not found. "),
    OM_PSR_CLASS_NOT_FOUND(4354, "VQL PARSE ERR: Class $(class) not found. "),
    OM_PSR_TYPE_MISMATCH(4355, "VQL PARSE ERR: Type mismatch on attribute $(attr). "),
    OM_PSR_FIND_ATTR_FAIL(4356,
            "VQL PARSE ERR: Failed to find all attribute objects for class $(class)."),
    OM_PSR_ATTR_NOT_FOUND(4357, "VQL PARSE ERR: Attribute $(attr) not found. "),
    OM_PSR_NO_VALUE_INSERT(4358,
            "VQL PARSE ERR: No value to insert for Attr $(attr). "),
    OM_PSR_NULL_RESULT(4359,
            "VQL PARSE ERR: NULL parseresult pointer is passed in. "),
    OM_PSR_ATTRS_OUTBOUND(4360,
            "VQL PARSE ERR: Number of Attributes in SELECT, UPDATE, INSERT list can not be bigger than $(limit). "),
    OM_PSR_PATHATTRS_OUTBOUND(4361,
            "VQL PARSE ERR: Number of Attributes in path expression cannot be bigger than $(limit). "),
    OM_PSR_BCD_NOT_SUPPORT(4362,
            "VQL PARSE ERR: BCD type input value is not supported yet. "),
    OM_PSR_PARAMETER_TWICE(4363,
            "VQL PARSE ERR: $(index) th parameter can not be used twice in the query. "),
    OM_TASK_ASYNCTASK_NOT_SUPPORTED_IN_SINGLE_PROCESS(4400,
            "Async task not supported in single process. "),
    OM_DEPRECATED(4401, "$(string) is deprecated "),

    // Object errors
    /** lock mode error */
    OB_BADLOCK(5000, "Illegal lock mode "),
    /** object must be in private region */
    OB_WLOCK(5001, "WLOCK is required if an object is modified "),
    /** NULL objects cannot be used */
    OB_NULL(5002, "NULL object is not allowed "),
    /** object must be pinned */
    OB_NOPIN(5003, "Object must be pinned "),
    /** cannot delete resident objects */
    OB_RESIDENT(5004, "Object cannot be deleted "),
    /** wrong destination db to migrate objects */
    OB_WRONG_DB(5005, "Wrong destination db "),
    OB_NO_SUCH_OBJECT(5006, "Cannot find the object, loid = $(loid) "),
    /** cannot delete checked out objects */
    OB_CANT_DEL_CHKOUT_OBJ(5008, "Cannot delete checked out object "),
    /** not supported for comp objs */
    OB_COMP_OBJ(5009, "Operation not supported on comp object "),
    /** anonymous object not in container */
    OB_ANON_NOT_IN_CONT(5010, "Anonymous object not in container "),
    /** Null pointer to logical object id */
    OB_NULL_LOID_PTR(5011, "NULL pointer to logical object id "),
    /** Not a valid anonymous object */
    OB_INVALID_ANON(5012, "Invalid anonymous object "),
    /** Null class object of an object after get on disk */
    OB_NULL_CLS_OBJ(5013, "Object has no class "),
    /** Not archived in this archive cb */
    OB_NOT_ARCHIVED(5014, "Object was not archived from the list of input or connected databases "),
    /** Not the regular object type */
    OB_INVALID_OBJ_TYPE(5015, "Invalid object type "),
    /** Cannot create new region */
    OB_NO_REGION_NUMBERS(5016, "Ran out of region numbers "),
    /** Cannot finish the root pin region */
    OB_ROOT_PIN_REGION(5017, "Can't end activity root pin region "),
    /** Printable LOID is in bad format */
    OB_BAD_PRINTABLE_LOID(5018, "Printable LOID is in bad format "),
    /** Lock counter is zero */
    OB_LOCK_COUNTER_ZERO(5019, "Lock counter is zero "),
    /** Lock counter reaches the maximum value */
    OB_LOCK_COUNTER_MAXIMUM(5020, "Lock counter is at maximum value "),
    OB_NULL_OBJECTS(5021,
            "The input objects parameter is NULL "),
    /** Object is not regular */
    OB_OBJ_NOT_REGULAR(5022, "Object is not regular "),
    OB_NO_LOCK_TO_DOWNGRADE(5023,
            "No locks to downgrade because of no database connection "),
    OB_DOWNGRADE_TO_NOLOCK_ONLY(5024,
            "Can only downgrade to no locks "),
    /** Cannot delete class objects, attr objects, or method objs */
    OB_CANT_DEL_SCHEMA_OBJ(5025,
            "Cannot delete class objects, attribute objects, and method objects "),
    /** New objects cannot be clean */
    OB_NEWOBJ(5026,
            "New object must be dirty "),
    /** only one process can do group write in an MRSW session */
    OB_SINGLE_GRW_MRSW(5027,
            "Only one process can do group write at any time in MRSW session "),
    OB_OBJS_FROM_DIFF_DBS(5028,
            "All objects need to be from the same database  "),
    /** Invalid COD entry, this might as well be a internal error */
    OB_BAD_COD(5029,
            "Invalid COD entry "),
    OB_BAD_DATA(5030,
            "Object data is invalid. Can only delete or modify object "),

    // o_archive errors
    ARC_BASE(5200, ""),
    ARC_ARCNAME_TOOLONG(5202,
            "The input archive database name is too long "),
    ARC_NULL_ARCNAME(5203,
            "The input archive database name is null "),
    ARC_SAME_DBS(5204,
            "The input archive and source databases are the same "),
    ARC_NULL_OBJECTS(5205,
            "The input objects parameter is null "),
    ARC_BAD_ARCNAME(5206,
            "The input archive database is invalid:  error when trying to connect to it "),
    ARC_NO_VALID_OBJS(5207,
            "No valid objects to archive "),
    ARC_INCOMPLETE(5208, "The archive was incomplete "),
    ARC_SYSOBJ(5209, "Trying to archive a system object "),
    ARC_CHKOUT_OBJ(5210, "Trying to archive a checked out object "),
    ARC_OBJ_NOT_REGULAR(5211, "Trying to archive an object that is not regular "),
    ARC_VSNOBJ(5212, "Trying to archive a versioned object "),
    ARC_CLSOBJ(5213, "Trying to archive a class object "),
    ARC_CLS_NOT_IN_DB(5214, "The object's class is not in the source database "),
    ARC_INCOMPAT_SCHEMA(5215, "Incompatible class schema between the source and archive databases "),
    ARC_NO_DBA(5216, "There is no dba associated with the source database "),

    // o_restore errors
    RST_ARCNAME_TOOLONG(5217,
            "The input archive database name is too long "),
    RST_NULL_ARCNAME(5218,
            "The input archive database name is null "),
    RST_BAD_ARCNAME(5219,
            "The input archive database is invalid:  error when trying to connect to it "),
    RST_INVALID_OBJ(5220, "Invalid object "),
    RST_NO_VALID_OBJS(5221,
            "No valid objects to restore "),
    RST_INCOMPLETE(5222, "The restore was incomplete "),
    RST_OBJ_NOT_IN_ARCHIVE(5223, "The object to restore was not in the archive database "),
    ARCHIVED_OBJ(5224, "The object has been archived "),
    /** general for all apis that should not be on an archive db */
    OP_NOT_ALLOWED_ON_ARCDB(5225, "This operation is not allowed on an archive database "),
    /** an object was not in the archive map or in the tombstone table */
    RST_NO_TOMBSTONE_ENTRY(5226,
            "There's no tombstone entry for the object "),
    /** source objects are from more than one personal database */
    ARC_MORE_THAN_ONE_PDB(5227,
            "Cannot archive from more than one personal database to the same archive "),

    // qry_errors
    /** errors reported from query processor */
    QRY_BASE(5400, "For query processor "),
    QRY_BAD_OP(5401, "Bad comparison operator in query "),
    QRY_BAD_ATTRIBUTE(5402, "Bad attribute in query "),
    QRY_LOID_EXPECTED(5403, "Attribute type of loid expected in a (not_)isa_exact operation "),
    QRY_BAD_DOMAIN(5404, "Bad attribute to query "),
    QRY_FIRST_PATH_NOT_LOID(5405, "First attribute in path query is not a link "),
    QRY_TYPETYPE_NOT_SPECIFIED(5406, "keytype must be specified for path query "),
    QRY_TYPETYPE_UNKNOWN(5407, "Invalid keytype in o_predterm "),
    /** should always return in switch statement */
    QRY_NOTREACHED(5408, "Internal error "),
    QRY_ZERO_TERM_BLOCK(5409,
            "Predblock with no terms not supported "),
    QRY_OR_BLOCK_NOT_SINGLE(5410,
            "O_OR Predblock must have exactly one member "),
    QRY_NO_CLASS(5411,
            "Class name specified in O_(NOT_)ISA_EXACT operation " +
            "does not exist "),
    QRY_CLS_WITH_VSTR(5412,
            "cannot have classname with O_SELECT_WITH_VSTR "),
    QRY_OBJ_WITHOUT_VSTR(5413,
            "cannot have vstr_holder without O_SELECT_WITH_VSTR "),
    QRY_ATTR_WITHOUT_VSTR(5414,
            "cannot have vstr_attr without O_SELECT_WITH_VSTR "),
    QRY_NO_CLS_WITHOUT_VSTR(5415,
            "must have classname without O_SELECT_WITH_VSTR "),
    QRY_NO_OBJ_WITH_VSTR(5416,
            "must have vstr_holder with O_SELECT_WITH_VSTR "),
    QRY_NO_ATTR_WITH_VSTR(5417,
            "cannot have vstr_attr with O_SELECT_WITH_VSTR "),
    QRY_TYPETYPE_BAD(5418,
            "key typetype cannot be used with this relop "),
    QRY_BAD_KEYLEN(5419,
            "predicate keylen incompatible with typetype "),
    QRY_STPTR_NOT_IMP(5420,
            "typetype O_STPTR_TYPE not implemented "),
    QRY_BAD_OPTIONS(5421,
            "invalid query options "),
    QRY_VA_NOT_SUPPORTED(5422,
            "usage of Virtual Attribute is not supported with this option "),
    QRY_OP_NOT_ALLOWED(5423,
            "illegal operator-key combination "),
    QRY_CLAUSE_NOT_SUPPORTED(5425,
            "Unknown or Unsupported Query Clause "),
    QRY_REWRT_CANNOT_INVERT_OP(5440,
            "The inversion of this operator is not defined "),
    QRY_REWRT_SIGNOF_NONNUMERIC_TYPE(5441,
            "An attempt was made to get sign of a non-numeric value "),
    QRY_UNEXPECTED_FORMAT(5442,
            "Received invalid query rpc format from front end "),
    QRY_OPERAND_NOT_COLLECTION_TYPE(5443,
            "Operand is not of collection type. "),
    QRY_UNEXPECTED_COLLECTION_TYPE(5444,
            "Unexpected collection type. "),
    QRY_INCOMPATIBLE_OPERANDS_TYPE(5445,
            "Incompatible operands type. For an operation to be evalualted successfully, its operands must be of compatible types. "),
    QRY_SET_OPERATORS_NOT_SUPPORTED_ON_STRINGS(5446,
            "Set operators are not supported on string type operands. "),
    QRY_ATTRIBUTE_NOT_FOUND(5447,
            "Attribute not present in class version "),
    QRY_SORT_MEMORY_EXCEEDED_QUERY_MAX(5448,
            "The maximum amount of sorting memory allocated to this query was exceeded "),
    QRY_SORT_MEMORY_EXCEEDED_TOTAL_MAX(5449,
            "The maximum amount of sorting memory allocated for all queries was exceeded "),
    QRY_PSR_SYNTAX_ERROR(5450,
            "VQL parser error: $(errmsg) at $(token). "),
    QRY_UNSUPPORTED_QUERY_TYPE(5451,
            "Unsupported query type. "),
    QRY_UNSUPPORTED_QUERY_PROJECTION(5452,
            "Unsupported projection type. "),
    QRY_UNSUPPORTED_QUERY_SOURCE(5453,
            "Unsupported query class. "),
    QRY_INPUT_INVALID_LOID(5454,
            "Invalid loid value. "),
    QRY_VAR_ALREADY_DEFINED(5455,
            "Variable redefined. "),
    QRY_VARIABLE_EXPECTED(5456,
            "Variable expected. "),
    QRY_UNSUPPORTED_ORDERBY_EXPRESSION(5457,
            "Unsupported order by expression. "),
    QRY_BAD_COLLECTION(5458,
            "Invalid or bad collection. "),
    QRY_BAD_CLASS_NAME(5459,
            "Invalid or bad class name. "),
    QRY_ATTR_TYPE_LOID(5460,
            "Attribute type loid expected. "),
    QRY_INVALID_TYPE(5461,
            "Not a valid data type. "),
    QRY_INVALID_COLLECTION_TYPE(5462,
            "Not a valid collection type. "),
    QRY_COLLECTION_TYPE_UNSUPPORTED(5463,
            "Unsupported collection type. "),
    QRY_ATTR_NOT_FOUND(5464,
            "Attribute `$(attrname)` does not exist for class " +
            "`$(clsname)`. "),
    QRY_INVALID_PARSE_BLOCK(5465,
            "Invalid parse block. "),
    QRY_PREDICATE_UNEXPECTED_TYPE(5466,
            "Unexpected query predicate type "),
    QRY_PREDTERM_UNEXPECTED_TYPE(5467,
            "Unexpected query predterm type "),
    QRY_UNSUPPORTED_COND_OP(5468,
            "Unsupported conditional operator in query "),
    QRY_PARAM_NOT_SUBSTITUTED(5469,
            "Query parameter $(paramName) not substituted "),
    QRY_CAN_NOT_TAKE_CANDIDATE_COLLECTION(5470,
            "Candidate collection can not be set for " +
            "select with vstr or candidate collection queries "),
    QRY_UNSUPPORTED_DATA_TYPE(5471,
            "This data type is not supported in queries "),
    QRY_INVALID_DATA_TYPE(5472,
            "This data type is invalid "),
    QRY_PARAM_SIZE_MISMATCH(5473,
            "Given param size does not match with size of parameter's " +
            "data type "),
    QRY_PARAM_STRING_NOT_NULL_TERMINATED(5474,
            "Given param string is not null terminated "),
    QRY_PARAM_STRING_SIZE_MISMATCH(5475,
            "Given param string length does not match with " +
            "specified param size "),
    QRY_PARAM_NOT_FOUND(5476,
            "Param $(paramName) not found "),
    QRY_CANDIDATE_NOT_FOUND(5477,
            "Candidate $(candidateName) not found "),
    QRY_API_NULL_ARGUMENT(5478,
            "Api argument $(argnum) is NULL "),
    QRY_API_INVALID_START_POS(5479,
            "Invalid start position "),
    QRY_UNSUPPORTED_COND_OP_IN_COMPLEX_EXPR(5480,
            "Conditional operator $(condop) in complex expression " +
            "not yet supported "),
    QRY_FETCH_SIZE_EXCEEDED_MAX(5481,
            "Fetch size exceeded allowed maximum value "),
    QRY_MAX_RESULT_COUNT_EXCEEDED_MAX(5482,
            "Max result count exceeded allowed maximum value "),
    QRY_INVALID_HANDLE(5483,
            "Query handle is invalid "),
    QRY_INCORRECT_SESSION(5484,
            "This query does not belong to this session "),
    QRY_RESULT_UNUSABLE(5485,
            "Query result is unusable and should be destroyed "),
    QRY_RESULT_INVALID_HANDLE(5486,
            "Query result handle is invalid "),
    QRY_RESULT_INCORRECT_SESSION(5487,
            "This query result does not belong to this session "),
    QRY_RESULT_BACKWARD_SEEK_NOT_SUPPORTED(5488,
            "Moving backward in query result is not supported "),
    QRY_RESULT_RECORDNUM_EXCEEDED_MAX(5489,
            "Recordnum exceeded allowed maximum value "),
    QRY_RESULT_CURRENT_POSITION_AT_BEFORE_FIRST(5490,
            "Current cursor position is at before the first record "),
    QRY_RESULT_ENCOUNTERD_END(5491,
            "Encountered end of query result "),
    QRY_RESULT_INVALID_PROJNUM(5492,
            "Invalid projnum "),
    QRY_RESULT_INVALID_RECORDNUM(5493,
            "Invalid record number "),
    QRY_NULL_DOMAIN_ATTRIBUTE(5494,
            "Null domain attribute in path expression "),
    QRY_NULL_UNSUPPORTED(5495,
            "NULL value not yet supported in queries "),

    // csr_errors
    /** errors reported from cursor processor */
    CSR_BASE(5500, "For cursor processor "),
    /** invalid cursor id */
    CSR_NOEXIST(5501, "The specified cursor is not currently open "),
    /** reserved values not zero */
    CSR_BAD_FLAGS(5502, "reserved values not zero or invalid options "),
    /** FE cannot do csr opns in condition */
    CSR_POS_UNDEF(5503, "severe error occurred on previous cursor operation "),
    /** cursor cannot be released by db */
    CSR_RELS_CURSOR(5504, "cannot release cursor "),
    /** option value not defined */
    CSR_BAD_OPTIONS(5505, "O_CSR_DROP_RLOCK bit is not allowed to be set in the options parameter "),

    // o_version errors
    VSN_NON_VERSION(5600, "Must be a versioned object "),
    /** cannot del released versions */
    VSN_CANT_DELE_RELEASE(5601, "Can't delete released version "),
    /** class object is not allowed */
    VSN_NO_CLASSOBJ(5602, "Class object is not allowed "),
    /** bad version status */
    VSN_BAD_STATUS(5603, "Bad version status "),
    /** version does not exist */
    VSN_NO_SUCH_VERSION(5604, "Version does not exist "),
    /** version object is incompatible with version series */
    VSN_CLASS_NOT_COMP(5605, "Class of version object not compatible "),
    /** empty class name */
    VSN_BAD_CLASSNAME(5606, "Bad class name "),
    /** cannot update working or released version */
    VSN_CANT_UPD(5607, "Can't update working or released version "),
    /** must always be leaf when transient */
    VSN_NON_LEAF(5608, "Non-leaf version cannot be transient "),
    /** cannot version checked out non-versioned objects */
    VSN_COUT_NON_VSN(5609, "Can't version checked out non-versioned object "),
    VSN_NO_CYCLIC_VDG(5610, "Cyclic VDG is not allowed "),
    /** allocated from cod */
    VSN_CANT_VSN_COMPOBJ(5611, "Can't version comp object "),
    VSN_BAD_INDEX(5612, "Bad index into pinned objects "),
    VSN_BAD_DEFAULT(5613, "No default version "),
    VSN_BAD_VSNNO(5614, "No version number "),
    VSN_BAD_NODE(5615, "No node in VDG for version "),
    VSN_BAD_INPUT(5616, "Bad input arguments "),
    /** cannot delete state deleted version */
    VSN_DELETED(5617, "Version has been deleted "),

    // o_checkin/checkout errors
    CHK_BASE(5800, "For checkin/out "),
    /** Imposed restraints. */
    CHK_CLS_IN_RW(5801, "Can't checkout class object in read-write mode "),
    /** Required database name was NULL */
    CHK_NULL_DBNAME(5802, "Null database name "),
    /** Db name is invalid */
    CHK_BAD_DBNAME(5803, "Bad database name "),
    CHK_INTO_WRONG_DB(5806, "Checkin into wrong DB "),
    /** checkout from wrong db */
    CHK_FROM_WRONG_DB(5807, "Checkout from wrong DB "),
    CHK_CANT_CHK_INTO_PDB(5808, "Can't check into personal DB "),
    CHK_CANT_CHK_FROM_PDB(5809, "Can't check from personal DB "),
    CHK_CANT_CHKIN_GLOBOBJ(5810, "Can't check in global object "),
    CHK_CANT_CHK_SAME_DB(5811, "Can't checkin/out from the same DB "),
    /** Only read and write mode are allowed. */
    CHK_BAD_PLOCK_MODE(5812, "Bad lock mode "),
    /** Required input argument was NULL */
    CHK_NULL_CLSNAME(5813, "Null class name "),
    CHK_CANT_CHECK_SYSOBJ(5814, "Can't check system object "),
    CHK_CANT_CHECK_COMPOBJ(5815, "Can't check composite object "),
    CHK_NO_PERSONAL_DB(5816, "Personal db is not allowed "),
    CHK_NULLDB_FOR_NEWOBJ(5817, "Null database name for check in newly created objects "),
    /** cannot checkout a versioned object from a personal database*/
    CHK_CANT_CHECKOUT_VSN_FROM_PDB(5818, "Can't checkout a versioned object from a personal database "),

    // errors reported from schema manager
    SCH_BASE(6000, "For schema manager "),
    /** class is already defined */
    SCH_CLASS_DEFINED(6001, "Class already defined "),
    /** class is undefined */
    SCH_CLASS_UNDEFINED(6002, "Class $(class) undefined "),
    /** empty class name */
    SCH_NULL_CLSNAME(6003, "Null class name "),
    /** superclass is undefined */
    SCH_BAD_SUPERCLASS(6004, "Bad superclass $(class) "),
    SCH_BAD_ATTRNAME(6005, "Bad attribute name $(attribute) "),
    SCH_BAD_METHNAME(6006, "Bad method name "),
    /** domain is undefined */
    SCH_BAD_DOMAIN(6007, "Bad domain $(class) "),
    /** return buffer not allocated */
    SCH_BAD_BUFFER(6008, "Bad return buffer "),
    /** client has run out of memory */
    SCH_NOMEM(6009, "Out of schema memory "),
    /** class used as domain/superclass */
    SCH_NON_LEAF_CLASS(6010, "Update to non-leaf class "),
    SCH_BAD_CACHE(6011, "Bad object cache "),
    /** corrupted on-disk class descriptor object */
    SCH_BAD_CLSOBJ(6012, "Bad class object on disk "),
    /** system restriction */
    SCH_CREATE_CLSOBJ(6013, "Can't create class object "),
    /** input argument was NULL */
    SCH_NULL_DBNAME(6014, "Null database name "),
    SCH_NULL_ATTRNAME(6015, "Null attribute name "),
    SCH_NULL_METHNAME(6016, "Null method name "),
    /** corrupted on-disk class descriptor object */
    SCH_BAD_ATTROBJ(6017, "Bad attribute object "),
    /** corrupted on-disk class descriptor object */
    SCH_BAD_METHOBJ(6018, "Bad method object "),
    SCH_CANT_CACHE_GDBCLS(6019, "Can't cache global class "),
    /** illegal to update existing class */
    SCH_CANT_UPD_CLS(6020, "Can't update class "),
    /** attempt to remove undefined index */
    SCH_NO_SUCH_INDEX(6021, "Non-existing index "),
    /** bad index type and bad key type */
    SCH_NON_INDEXABLE(6022,
            "Specified index can not be " +
            "defined on the given attribute "),
    SCH_NULL_OBJECT(6023, "A NULL object "),
    /** search for object on the wrong database */
    SCH_DBNAME_NOTMATCH(6024,
            "Object does not reside on the " + "database specified "),
    /** illegal to move version objects */
    SCH_CANT_MOVE_VSNOBJ(6025, "Can't migrate version "),
    /** illegal to move classobjects */
    SCH_CANT_MOVE_CLSOBJ(6026, "Can't migrate class "),
    SCH_CANT_DROP_INHR_ATTR(6028, "Can't drop inherited attribute "),
    SCH_CANT_DROP_INHR_METH(6029, "Can't drop inherited method "),
    /** bad class structure */
    SCH_BAD_CLS_STRUCT(6030, "Bad class structure "),
    SCH_CLSNAME_TOOLONG(6031, "Class name too long "),
    SCH_ATTRNAME_TOOLONG(6032, "Attribute name too long "),
    SCH_METHNAME_TOOLONG(6033, "Method name too long "),
    /** system classes cannot be updated */
    SCH_CANT_UPD_SYSCLS(6035, "Can't update system class "),
    SCH_CANT_INDEX_SYSCLS(6036, "Can't index on system class "),
    /** system objects cannot be updated */
    SCH_CANT_UPD_SYSOBJ(6037, "Can't update system object "),
    SCH_CANT_CREATE_SYSOBJ(6038, "Can't create system object "),
    SCH_CANT_MOVE_SYSOBJ(6039, "Can't move system object "),
    SCH_CANT_UPD_INHRDOMAIN(6040, "Can't update inherited domain "),
    SCH_CANT_UPD_DOMAIN(6041, "Can't update non-null domain "),
    /** too many classes in client */
    SCH_BAD_CLS_TBL(6042, "Bad front-end class cache "),
    SCH_BAD_SCH_CACHE(6043, "Bad back-end schema cache "),
    /** some circular relationship detected */
    SCH_CANT_INHERIT_SELF(6044, "Can't inherit from itself "),
    /** it is destroyed */
    SCH_OBJ_NOT_FOUND(6045, "Can't find object "),
    /** databases are not compatible */
    SCH_CLSDEF_CONFLICT(6046, "conflicting class definitions in databases "),
    SCH_CANT_EXPAND_MEM(6047, "Can't expand memory - internal only "),
    SCH_CANT_MOVE_CHKOUT_OBJ(6048, "Can't migrate checked out obj"),
    SCH_BAD_ATTR_OFF(6049, "Bad attribute offset "),
    SCH_BAD_ATTR_POS(6050, "Bad attribute position "),
    SCH_CANT_MOVE_COMP(6051, "Can't migrate composite "),
    SCH_REF_TO_ANON(6052, "Ref to anonymous object "),
    SCH_DUP_ATTRNAME(6053, "Duplicate attribute name "),
    SCH_DUP_METHNAME(6054, "Duplicate method name "),
    SCH_BAD_INDEXTYPE(6055, "Index type must be O_IT_BTREE or O_IT_HASH "),
    SCH_OBJ_SIZE_MISMATCH(6056,
            "Mismatch between bufdesc length and " +
            "object size in the database "),
    /** NULL object returned */
    SCH_NO_CLASS_CLASS(6057, "Can't find storage of class class "),
    SCH_GENERATE_RESOBJ_FAILED(6058,
            "Failed to generate resident schema objects "),
    SCH_CLS_INIT_FAILED(6059, "Failed to init schema class variables "),
    SCH_RELEASE_RESOBJ_FAILED(6060,
            "Failed to release resident objects or class table "),
    SCH_CRT_RESOBJ_FAILED(6061,
            "Failed to create resident schema objects "),
    SCH_NULL_OBJECTS(6062,
            "The input objects parameter is NULL "),
    SCH_MIGR_NO_VALID_OBJS(6063,
            "No valid objects to migrate "),
    SCH_CLASS_NOT_IN_SOURCE_DB(6064,
            "The class of the object to migrate is not in the source database "),
    SCH_OBJ_NOT_REGULAR(6065, "Object is not regular. "),
    SCH_CANT_RENAME_INHR_ATTR(6066,
            "Cannot rename an inherited attribute. "),
    SCH_OBJ_HAS_NO_ATTR(6067, "Class instance has no attributes "),
    SCH_CLSDEF_CHANGED(6068, "Class definition has changed "),
    SCH_CANT_EVOLVE_IF_DBDOWN(6069,
            "Schema Evolution is not allowed if any connected replicated database is down "),
    SCH_WRONG_SIZE_VSTR(6070, "The input vstr size is incorrect"),
    SCH_LAYOUT_ATTR_NAME(6071, "Bad attribute name in o_attrlayout "),
    SCH_LAYOUT_ATTR_TYPE(6072, "Bad attribute type in o_attrlayout "),
    SCH_INDEX_CONFLICT(6073,
            "a similar index $(index) exists on attribute $(attribute) of class $(class) "),
    SCH_CLS_MUST_BE_EMPTY(6074, "Class must be empty to be clustered  "),
    SCH_CANT_DROP_SYSTEM_CLASS_ATTR(6075,
            "Cannot drop attribute belonging to a system class "),
    SCH_CANT_DROP_SYSTEM_CLASS(6076, "Cant drop system class "),
    SCH_CANT_MODIFY_SYSTEM_CLASS(6077, "Cant modify system class "),
    SCH_CANT_RENAME_SYSTEM_CLASS_ATTR(6078, "Cant rename system class attribute "),
    SCH_CANT_RENAME_SYSTEM_CLASS(6079, "Cant rename system class "),
    SCH_DUP_PARTITIONS(6080, "Duplicate partition sequence "),
    /** NULL object returned */
    SCH_NO_ATTR_CLASS(6081, "Can't find storage of class attribute "),
    SCH_NULL_METHDESC(6082, "Null method description "),
    SCH_CANT_MODIFY_CLASS(6083,
            "Cannot modify class because there are active clients using it "),

    // fasdump & fasload errors
    FS_BASE(6200,
            "For fasload/fasdump "),
    /** corrupted on-disk attribute descriptor object */
    FSD_BAD_ATTROBJ(6203,
            "Bad attribute object detected in fasdump "),
    /** corrupted on-disk attribute descriptor object */
    FSL_BAD_ATTROBJ(6204,
            "Bad attribute object detected in fasload "),
    /** not the originator of commit */
    FSD_CANT_DUMP_REMOTEOBJ(6205,
            "Can't dump remote object "),
    /** not the originator of commit */
    FSL_CANT_LOAD_REMOTEOBJ(6206,
            "Can't load remote object "),
    FSD_CANT_DUMP_LOGGED(6207, "Can't dump with logging on "),
    /** isaexact didn't find the correct object */
    FSL_OBJ_NOT_FOUND(6208, "Can't find object to load "),
    /** too many different dbids in loids */
    FSL_TOO_MANY_DBIDS(6209,
            "Too many different dbids in loids "),

    /** container handler errors */
    CONT_BASE(6300, ""),
    CONT_NULL_DBNAME(6302, "Db name is null "),
    CONT_OBJ_NOT_CONTAINER(6303, "Not a container object "),
    /** Make sure all classes have been created */
    CONT_NULL_CLS_OBJECT(6304, "Null class object "),
    CONT_CANT_CREATE_SYSOBJ(6305, "Class object is resident class "),
    /** Cannot be NULL pointer */
    CONT_NULL_OBJECT(6306, "Null object "),
    CONT_NOT_ANON_OBJ(6307, "Cannot be an anonymous object "),
    /** associative create / update container object */
    CONT_CANNOT_INSERT_AT(6308, "Cannot insert container object into associative table "),
    /** no variable or OID array type */
    CONT_BE_NO_OBJ_TO_DELETE(6309, "No object to delete "),
    /** Container memory manager */
    CONT_MEM_NO_MEM(6310, "Out of mem writing cont"),
    CONT_OBJ_INVALID_OBJ(6311, "Bad object type passed "),
    CONT_CANNOT_EMBED_CONTAINERS(6312, ""),
    CONT_READ_NO_MEM(6313, "Out of mem reading container "),
    CONT_ROOT_NO_MEM(6314, "Out of mem read container object "),
    CONT_ROOT_BAD_TYPE(6315, "Bad object type in container "),
    CONT_SCH_OBJ_NOT_PINNED(6316, "Object not pinned "),
    CONT_SCH_NOT_ANON_OBJ(6317, "Trying to upgrade non-anonymous object "),
    CONT_VAR_NO_MEM(6318, "Out of memory in variable size attribute "),
    /** Container writer */
    CONT_CANNOT_REF_OWN_CONTAINER(6319, "Ref to own container object "),
    /** report error to DBA to increase db size */
    CONT_WRITE_NO_DISK_SPACE(6320, "Out of disk space "),
    /** Container exception handling */
    CONT_MEM_NULL_DB(6322, "Bad db "),
    /** read & write container */
    CONT_VAR_REF_TO_ANON(6323, "Ref to anonymous object "),
    CONT_SCH_NULL_ANON(6324, "Ref to ext anon "),
    CONT_VAR_REF_DEL_OBJ(6325, "Ref to deleted object "),
    CONT_WRITE_REF_DEL_OBJ(6326, "Ref to deleted object "),
    CONT_WRITE_BAD_TYPE(6327, "Unexpected object type "),
    CONT_NULL_PARAM(6328, "Null pointer was passed in "),
    /** Action handler */
    CONT_SE_TOO_MANY_CONTAINERS(6329,
            "Too many container in session "),
    CONT_OBJ_SCH_OBJ(6330,
            "Can't put schema object in container "),
    CONT_MOVE_VERSIONED_OBJ(6331,
            "Can't add version object to container "),
    CONT_MOVE_PLOCK_OBJ(6332,
            "Can't add persistent lock object to container "),
    /** commit or abort when root is still pinned */
    CONT_MEM_ROOT_IS_PINNED(6333,
            "Root is still pinned "),

    // o_activity errors
    /** 06400 */
    ACT_BASE(6400, ""),
    /** o_initavdb failed */
    ACT_WRONG_MODE(6401, "Wrong session options "),
    /** session creation */
    ACT_NO_SESSION(6402, "Session has not been created "),
    /** begin and end activity */
    ACT_NO_PROCESS(6403, "Proc has not been created "),
    ACT_NO_ACTIVITY(6404, "Act has not been created "),
    /** heap memory */
    ACT_NO_MEM(6405, "Out of memory "),
    /** begin activity at proc root act */
    ACT_PROCROOT_ACT(6406, "Proc root act not allowed "),
    /** end activity calls on root act */
    ACT_OUTSTANDING_ACT(6407, "There are active act's "),
    ACT_NOT_IMPLEMENTED(6408, "Not implemented yet "),
    /** when nested proc occupied */
    ACT_NOT_FOUND(6409, "Activity not found "),
    ACT_NO_NESTED_PROC(6410, "Missing nested process(es) "),
    ACT_NESTED_PROC_ERR(6411, "Nested proc exited in err "),
    ACT_SHOULD_ROLLBACK(6412, "Not a unanimous commit "),
    ACT_ROOT_ACT_EXISTS(6413, "cannot have multiple roots "),
    ACT_NULL_TRID(6414, "NULL transaction id "),

    // event notification errors
    /** 06500 */
    EV_BASE(6500, ""),
    EV_BAD_USER_DATA(6501, "Invalid user input data "),
    EV_NULL_OID(6502, "NULL object logic id "),
    EV_BUFFER_TOO_SMALL(6503, "Buffer too small "),
    EV_BAD_BUFFER_PTR(6504, "Bad buffer pointer "),
    EV_AUX_INFO_MISMATCH(6505, "Aux info length mismatch "),
    EV_WRONG_EVENT_ORDER(6506, "Invalid event "),
    EV_INVALID_KEY(6507, "Invalid database path name "),
    EV_IPC_NOT_EXIST(6508, ""),
    EV_IPC_REMOVED(6509, "IPC queue removed "),
    EV_BAD_IPC_ID(6510, "Invalid IPC id "),
    EV_CANT_START_DD(6511, "Cannot start event daemon "),
    EV_EVENT_LOST(6512, "An event not delivered: %s "),
    EV_OP_NOT_ALLOWED(6513, "Not a front-end operation "),
    EV_PROCESS_INIT(6514, "Cannot initialize daemon "),
    EV_BAD_HANDLE(6515, "Bad event queue handle "),
    EV_NOT_ACTIVATED(6516, "event notification disabled "),
    /** program generated */
    EV_INVALID_REG_ID(6517, "invalid registration id "),
    EV_NOT_REG_OWNER(6518, "not owner of registration "),
    EV_BAD_EVENT_PAIR(6519, "lower event greater than higher event "),
    EV_BAD_DEF_FLAGS(6520, ""),
    EV_BAD_EVENT_TYPE(6521, "not a proper event type "),
    EV_BAD_OPTION(6522, "invalid option "),
    EV_BAD_FLAGS(6523, "invalid flags "),
    EV_DAEMON_NOT_RUN(6524, "event daemon not running "),
    EV_NULL_EVENT(6525, "NULL events "),
    EV_OBJ_NOT_EXIST(6526, "object $(loid) does not exist "),
    EV_IPC_VIOLATED(6527, "permission denied to access message queue "),
    EV_NO_MSG(6528, "no message "),
    EV_NO_REG(6529, "no event registrations"),
    EV_STILL_ACTIVATED(6530, "event notification activated"),
    EV_NOT_INITIALIZED(6531,
            "ev in memory structure has not been initialized. (try calling o_initen(O_EV_ENABLE),and o_xact if in persistent registration mode)"),
    EV_PTR_CAN_NOT_NULL(6532,
            "user input pointer should not be null "),
    /**
     * Three conversions in order: a string, then two integers. String.format needs arguments of
     * matching type in that order; a non-integer passed to %d throws
     * IllegalFormatConversionException.
     */
    EV_CLASS_INVALID_NUM_OBJ(6533,
            "class %s has %d num instances, it should only have %d "),
    EV_BAD_DB(6534,
            "inconsistent persistent ev schema (possibly caused by user changing its schema) "),
    EV_ASSERT_FAIL(6535, "internal assertion failure"),
    EV_REG_ALL_OBJ_DEL(6536,
            "ev registration $(loid) is invalidated, all of its registered objects have been deleted. "),
    EV_ERR_INCOMPATIBLE(6537,
            "pre 5.0 app using event with new event mode is not supported"),
    EV_FE_DIED(6538, "frontend has died"),
    EV_ERR_DB_SHUTDOWN(6539, "db is shutting down. (possible by stopdb -st"),
    EV_ERR_DAEMON_EXIST(6540,
            "a event daemon exists. multiple event daemon is not supported in current release"),
    // virtual attribute errors
    VA_BASE(6600, ""),
    VA_PARSE_FAILED(6601, "Invalid syntax of VA "),
    VA_NOT_INITIALIZED(6602, "VA is not initialized "),
    VA_VAT_NOT_FOUND(6603, "VAT is not defined "),
    VA_VA_INIT_ERR(6604, "VA initialization error "),
    VA_KEY_NOT_MATCH(6605, "key items doesn't match attribute items "),
    VA_KEY_PARSE_FAILED(6606, "key has wrong format "),
    VA_TYPE_UNSUPPORTED(6607, "wrong type or type is not supported yet "),
    VA_KEY_OVERFLOW(6608, "key value overflowed "),
    VA_NOT_VALID_CMP_FLAG(6609, "invalid compare method "),
    VA_INTERNAL_ERROR(6610, "va internal error "),
    VA_EMPTY_KEY(6611, "key is an empty string "),
    VA_HASH_INDEX_NOT_SUPPORTED(6612, "hash index on VA not supported "),
    VA_INDEX_ALREADYEXISTS(6613, "duplicate index not allowed "),
    VA_NO_SUCH_INDEX(6614, "Non-existing index "),
    VA_INDEX_NOT_SUPPORTED_IN_FTS(6615, "index operations on replica databases not supported yet "),
    /** this is entry level error return */
    VA_EXISTED_IN_HASHTABLE(6616, "entry is in hashtable already "),
    VA_NO_CLASS_VERSION_FOUND(6617, "class doesn't have any instance "),
    VA_NOT_INDEXABLE(6618, "indexing not supported on this virtual attribute "),
    VA_INSUF_ARGS(6619,
            "insufficient no. of arguments "),
    VA_MEMALLOC_ERROR(6620,
            "memory allocation error "),
    VA_INCORRECT_TYPE(6621,
            "received incorrect type of argument "),
    VA_NULL_SPECIFIC(6622,
            "va_getSpecific returned NULL"),

    /** error returned in vat_constructor */
    VAT_CONSTRUCTOR_ERROR(6623,
            "error $(err) in vat_constructor "),
    /** error returned by vat_destructor */
    VAT_DESTRUCTOR_ERROR(6624,
            "error $(err) in vat_destructor "),
    /** error returned by vat_values */
    VAT_VALUES_ERROR(6625,
            "error $(err) in vat_values "),
    /** error returned by vat_compare */
    VAT_COMPARE_ERROR(6626,
            "error $(err) in vat_compare "),
    /** can't put Compound Index on VA  */
    VA_NO_COMPOUNDINDEX_SUPPORT(6627,
            "Compound Index not supported for virtual attributes "),
    /** this operator not supported on VA */
    VA_QUERY_OPERATOR_NOT_SUPPORTED(6628,
            "operator not supported "),
    /** error returned by DBA utilities */
    UT_OK(7000, "No error "),
    /** if start a database without database files */
    UT_DB_NOT_FOUND(7001, "DB directory not found "),
    UT_DB_NOT_PERSONAL(7002, "Not a personal DB "),
    UT_DB_NO_ACCESS(7003,
            "No access rights to DB dir "),
    UT_BE_PROFILE_ERROR(7004, "Error parsing back-end profile "),
    UT_FE_PROFILE_ERROR(7005, "Error parsing front-end profile "),
    UT_ER_NOFILE(7006, "Can't find error message file error.msg "),
    UT_ER_NO_MSG(7007, "Can't find error message "),
    UT_DB_ALREADY_STARTED(7008, "Database already started in another machine "),
    UT_WRONG_OBE_VERS(7009, "OBE version doesn't match client's "),
    UT_UNKNOWN_UTILITY(7010, "Unknown database utility "),
    UT_DB_EXISTS(7011, "Database already exists "),
    UT_INVALID_PARAMETER(7012, "Invalid parameter "),
    UT_ER_CREATE_DBDIR(7013, "Failed to create database directory "),
    UT_ER_CHGOWNER_DBDIR(7014, "Failed to change owner of database directory "),
    UT_ER_CHGGROUP_DBDIR(7015, "Failed to change group of database directory "),
    UT_ER_CREATE_BEPROFILE(7016,
            "Could not create server process profile.  Check disk space, permissions, etc.  "),
    UT_ER_CHGOWNER_BEPROFILE(7017, "Failed to create default database profiles "),
    UT_ER_CREATE_FEDIR(7018,
            "Could not create application process profile.  Check disk space, permissions, etc.  "),
    UT_ER_CHGOWNER_FEPROFILE(7019, "Failed to change owner of FE profile "),
    UT_ER_CHGGROUP_BEPROFILE(7020, "Failed to change group of database BE profile "),
    /** for prefix options */
    UT_ER_DBDIR_NOACCESS(7021,
            "Database directory not found or no access permission "),
    UT_ER_SYSTEMVOL_NOACCESS(7022, "No access to system volume "),
    UT_ER_SYSTEMVOL_FILE_TYPE(7023, "System volume already exists and is not a raw device "),
    UT_ER_SYSTEMVOL_CREATE(7024, "Unable to create system volume "),
    UT_ER_PHYSICALLOG_NOACCESS(7025, "No access to physical log volume "),
    UT_ER_PHYSICALLOG_FILE_TYPE(7026, "Physical log volume already exists and is not a raw device "),
    UT_ER_PHYSICALLOG_CREATE(7027, "Unable to create physical log volume "),
    UT_ER_LOGICALLOG_NOACCESS(7028, "No access to logical log volume "),
    UT_ER_LOGICALLOG_FILE_TYPE(7029, "Logical log volume already exists and is not a raw device "),
    UT_ER_LOGICALLOG_CREATE(7030, "Unable to create logical log volume "),
    UT_ER_DBID_NOACCESS(7031, "Failed to access database ID file "),
    UT_ER_FORMAT_LOGFILES(7032, "Failed to format log files "),
    UT_ER_FORMAT_DATABASE(7033, "Failed to format database "),
    UT_ER_SDA_INIT(7034, "Failed to initialize shared memory "),
    /** for set options */
    UT_ER_VOLUME_SIZE(7035, "Invalid volume size "),
    UT_ER_STARTDB(7036, "Failed to start database "),
    UT_ER_VOLUME_OFFSET(7037, "Invalid volume offset "),
    /** adding a volume */
    UT_ER_VOLUME_NOACCESS(7038, "No access to volume "),
    UT_ER_VOLUME_EXISTS(7039, "Volume already exists "),
    UT_ER_VOLUME_CREATE(7040, "Unable to create volume "),
    UT_ER_VOLUME_FORMAT(7041, "Failed to format volume "),
    UT_ER_VOLUME_DELETE(7042, "Failed to delete volume "),
    /** Others. */
    UT_ER_BEGIN_SESSION(7043, "Failed to begin session "),
    UT_ER_UNAUTHORIZED_ACCESS(7044, "Unauthorized access "),
    UT_ER_DB_INUSE(7045, "Database is in use "),
    UT_ER_DB_INCONSISTENT(7046, "Database may be inconsistent "),
    UT_ER_USER_NOTFOUND(7047, "Database user not found "),
    UT_ER_USER_FOUND(7048, "Database user found "),
    UT_ER_USER_IS_DBA(7049, "User is Owner DBA "),
    UT_ER_ROLLBACK(7050, "Failed to rollback database "),
    /** in oobe */
    UT_ER_SDA_CRASHED(7051, "Shared memory crashed "),
    UT_ER_SDA_GRPSHARE(7052, "Unable to share SDA for group "),
    UT_ER_PROCESS_INIT(7053, "Process initialization failed "),
    UT_ER_RECOVERY(7054, "Database recovery failed "),
    UT_ER_CLEANBE(7055, "Failed to start cleanbe process "),
    UT_ER_HEAP_NOMEM(7056, "No more heap space "),
    UT_ER_MOUNT_TAPE(7057, "Tape not not mounted "),
    UT_ER_FE_CLEANUP(7058, "Failed to clean up front resources "),
    UT_ER_UNKNOWN_DB(7059, "Unknown database "),
    UT_ER_LOCKMODEL_FILE(7060, "Cannot get new lock model from file "),
    UT_ER_DB_LOCKED(7061, "Database already started "),
    UT_ER_DETACH_ODA(7062, "Failed to detach from ODA "),
    /**
     * Takes an integer error number first, then a string.
     */
    UT_ER_PARSE_BEPROFILE(7063, "Error %d: parsing back-end profile at %s "),
    /** for user login in dbid file */
    UT_ER_NOT_DB_OWNER(7064, "Not Database owner "),
    UT_ER_NOT_GROUP_MEMBER(7065, "Not a group member "),
    UT_ER_DBID_CREATE(7066, "Cannot create database ID file at %s "),
    UT_ER_DBID_LOCK(7067, "Error %d: obtaining lock on DBID file "),
    UT_ER_MAKE_DB_DIRECTORY(7068, "Failed to make db directory "),
    UT_ER_REMOTE_ACCESS(7069, "Failed to invoke utility remotely "),
    UT_ER_INTERNAL(7070, "Internal error "),
    UT_ER_READ_BE_PROFILE(7071, "can't read back-end profile "),
    UT_ER_WRITE_BE_PROFILE(7072, "can't write back-end profile "),
    UT_ER_READ_FE_PROFILE(7073, "can't read front-end profile "),
    UT_ER_WRITE_FE_PROFILE(7074, "can't write front-end profile "),
    UT_ER_EXCEED_MAXVOLUMES(7075, "exceed maximum number of volumes "),
    UT_ER_OSC_DBID_EXISTS(7076, "osc-dbid file already exists "),
    UT_ER_BAD_GEN_OP(7077, "Invalid operation for ut_genericRPC "),
    UT_ER_BAD_GEN_REP_MODEL(7078, "Invalid replicaModel for rep_genericRPC "),
    UT_SS_INVALID_PORTRANGE(7079, "Invalid Port specified, valid range is 2 thru 65534 "),
    /**
     * %m is not a java.util.Formatter conversion, so String.format on this template throws
     * UnknownFormatConversionException. The same applies to the %m templates that follow.
     */
    UT_SS_UNKNOWN_CLIENT(7080, "Unable to get peer name of client. %m "),
    UT_SS_LOGIN_ERROR(7081, "Error receiving login message from %s. %m "),
    UT_SS_SEND_ERROR(7082, "Unable to send response to %s. errno: %m "),
    UT_SS_UNAUTHORIZED_ACCESS(7083, "Unauthorized remote login: %d "),
    UT_SS_UNKNOWN_PATH(7084, "Unable to obtain oscpath to %s. errno: %m "),
    UT_SS_CONNECTION_TIMEOUT(7085, "Connection from %s has been timed out. "),
    UT_SS_CONNECTION_DROPPED(7086, "Connection from %s has been dropped. "),
    UT_SS_INCOMPATIBLE_RELEASE(7087,
            "Fail to find a compatible release "),
    UT_ER_WRONG_OSC_PATH(7088, "Wrong osc path %s "),
    UT_ER_OSC_PATH_NOT_FOUND(7089, "osc path %s not found "),
    UT_SS_BAD_BUFSIZE(7090, "Network buffer size is too large "),
    UT_INCOMPATIBLE_LOCKFILE(7091, "Incompatible .lock file "),
    UT_DB_IS_UNSTARTABLE(7092, "Database is unstartable "),
    UT_LOCKFILE_NOT_FOUND(7093, ".lock file not found "),
    UT_ER_ADD_USR_TO_PDB(7094, "Cannot add users to personal databases "),
    UT_ALIGN_NOT_POWER_OF_2(7095, "O_ALIGN not on a power of 2 "),
    UT_ER_DBDIR_EXISTS(7096, "Database directory already exists "),
    UT_ER_BEPROF_EXISTS(7097, "Back end profile file already exists "),
    UT_ER_FEPROF_EXISTS(7098, "WARNING: Using an existing front end profile "),
    UT_ER_UNKNOWN_LEVEL(7100, "Unknown level "),
    UT_ER_NEED_LEVEL_0(7101, "Restore level 0 first "),
    UT_ER_NEED_LEVEL_1(7102, "Restore level 1 first "),
    UT_ER_WRONG_DBID(7103, "Wrong dbid "),
    UT_ER_NO_DBID(7104, "Cannot create dbid "),
    UT_ER_NO_DIRECTORY(7105,
            "A database directory is required.  Create one with makedb or vutil. "),
    UT_ER_BACKING_UP(7106, "Another process is backing up already "),
    UT_UNCONVERTED_AND_STARTED(7107,
            "Convertdb requires that the database be stopped. "),
    /**
     * The escaped quotes become literal double quotes around the $(db1) and $(db2) placeholders.
     */
    UT_DIFFERENT_HOSTS(7108,
            "Both databases must be on the same machine -- \"$(db1)\" and \"$(db2)\" are not. "),
    UT_LOCAL_ONLY(7109,
            "Remote databases are unsupported. Try running on \"$(host)\". "),
    UT_TRIAL_EXPIRED(7110, "Trial period expired on evaluation copy "),
    UT_DBID_EXCEED_LIMIT(7111, "dbid can not exceed UT_DBID_USER_MAX (0xFF7F)"),
    UT_ER_VOLUME_DUPENTRY(7112, "Database profile.be has duplicate entry for data volume "),
    UT_ER_VOLUME_NEEDADD(7113, "Need run 'addvol' for the data volume entry in profile.be "),
    UT_ER_RESTORE_PREV_VER(7114,
            "Restore from backup of previous version not allowed "),
    UT_ER_PASSWDS_DONOTMATCH(7115, "The Passwords do not match!!! "),
    UT_ER_2PROCESS(7116, "Must be a two process connection.  "),
    UT_ER_SOME_OBJECTS_DIFFERENT(7117,
            "Some objects are different in two databases "),
    UT_DB_IS_UNRESTORED_HABACKUP(7118,
            "The database device is an unrestored habackup. "),
    UT_ER_DBALOGGING_LEVEL_IS_ZERO(7119,
            "The DBA logging level is zero, so DBA logging disallowed. "),
    UT_ER_DBID_EXISTS(7120, "Database id already exists in osc-dbid file "),
    UT_ER_DB_ENTRY_EXISTS(7121, "Database entry already exists in osc-dbid file "),
    TARGET_DB_NOT_CREATED(7122, "vmovedb requires that target database be created. "),
    UT_FAILED_TO_MOVE_ALL_OBJECTS(7123,
            "Could not move all objects. "),
    UT_NO_OBJECTS_TO_MOVE(7124, "No objects to move "),
    UT_NO_REPLICA_MOVE(7125, "vmovedb is not allowed on a replica pair of databases "),
    UT_VMOVEDB_INVALID_TARGET(7126, "The specified database is invalid for vmovedb "),
    /** not all pages backed up in vbackup */
    UT_VBACKUP_INCOMPLETE(7127, "vbackup did not backup all pages "),
    UT_ER_MAKEDB_PROFILE_NOTFOUND(7128, "makedb did not find the profile file at the specified location "),
    UT_ER_ADDVOL_PROFILE_UPDATION_FAILED(7129, "addvol failed to update server profile file with datavol entry "),
    UT_ER_ADDVOL_DATAVOL_ENTRY_ALREADY_EXISTS(7130,
            "datavol entry already exists in server profile file "),
    UT_ER_DATAVOL_ALREADY_EXISTS(7131,
            "data volume at the specified location already exists "),
    UT_ER_VBACKUP_RESTORE_REMOVE_DATABASE(7132,
            "vbackup restore process is unable to remove creation time database files of renamed database "),
    UT_ER_VBACKUP_DUPLICATE_RESTORE(7133, "Another process is doing restore already "),
    UT_ER_USER_ABORT_REQUEST(7134, "Aborted at user's request. "),
    UT_ER_ALREADY_CONVERTED(7135,
            "Database version is same as current release version. No need to convert. "),
    UT_ER_STARTUP_ABSOLUTE_PATH(7136,
            "Error launching startup executable.  Absolute path is not allowed.  "),
    UT_ER_STARTUP_IS_DIR(7137,
            "Error launching startup executable.  $(file) is a directory.  "),
    UT_ER_STARTUP_NOT_FOUND(7138,
            "OS err #$(oserr) while launching startup executable.  $(file) could not be found. "),
    UT_ER_STARTUP_INCORRECT_PERMISSIONS(7139,
            "Error launching startup executable.  $(file) has write permission for users other than DBA.  "),
    UT_ER_STARTUP_IS_LINK(7140,
            "Error launching startup executable.  $(file) is a symbolic link.  "),
    UT_ER_STARTUP_WRITE_LOG(7141,
            "OS err #$(oserr) while writing to log file. Launching startup executable failed.  "),
    UT_ER_STARTUP_LAUNCH(7142, "Launching startup executable $(file) failed. "),
    UT_ER_STARTUP_SET_PROCID(7143,
            "Error while trying to save the startup executable process-id "),
    UT_ER_STARTUP_ALREADY_RUNNING(7144,
            "Cannot start database. A previous instance of the startup script is already running with process-id $(pid) "),
    UT_ER_STARTUP_GET_DBDIR(7145,
            "Error retrieving database directory. "),
    UT_ER_STARTUP_OPEN_LOG(7146,
            "Error while opening $(file) for writing. "),
    UT_ER_STARTUP_NOT_EXECUTABLE(7147,
            "Error launching startup executable.  $(file) does not have execute permission for DBA.  "),
    UT_ER_BLACKBOX_ALREADY_RUNNING(7148,
            "Black Box is already running "),
    UT_ER_BLACKBOX_OPEN_FILE(7149,
            "Error while opening $(file) "),
    UT_ER_BLACKBOX_WRITE_FILE(7150,
            "Error while writing to $(file). "),
    UT_ER_BLACKBOX_SEEK_FILE(7151,
            "Error while seeking into $(file). "),
    UT_ER_BLACKBOX_MMAP_FILE(7152,
            "Error while mapping $(file) into memory. "),
    UT_ER_BLACKBOX_WRONG_HEADER(7153,
            "Wrong Black Box Header "),
    UT_ER_BLACKBOX_SIZE_TOO_BIG(7154,
            "Black Box size too big "),
    /**
     * These placeholders are written ${name}, while most templates in this enum use $(name).
     * getMessage() returns both forms untouched.
     */
    UT_ER_VBACKUP_WRONG_LEVEL(7155,
            "Required is a level-${requiredLevel} backup file. Found a level-${foundLevel} backup file on the device. "),
    /**
     * Uses the same ${name} form as the entry above, with three values: the two range bounds and
     * the level that was found.
     */
    UT_ER_VBACKUP_LEVEL_NOT_IN_RANGE(7156,
            "Required is a backup file with a level in the range ${minLevel} - ${maxLevel}. Found a level-${foundLevel} backup file on the device. "),
    UT_ER_WRONG_INCREMENTAL_BACKUP(7157,
            "This incremental backup is not based on the previously restored backup. "),
    UT_HABACKUP_NOT_IN_RESTORE_MODE(7158,
            "The database is not in habackup restore mode. " +
            "For a new habackup restore, start by applying the restore command of your device system."),
    UT_ER_ARCHIVER_ALREADY_RUNNING(7159,
            "Archiver process is already running "),
    UT_CONFIG_PARAM_UNKNOWN(7160,
            "Unknown configuration parameter \"$(parameter)\" at line $(line) in the database configuration file at $(path) "),
    UT_CONFIG_PARAM_SYNTAX(7161,
            "Syntax error while parsing value \"$(value)\" for parameter \"$(parameter)\" at line $(line) in the database configuration file at $(path) "),
    UT_CONFIG_PARAM_LIST_UNKNOWN(7162,
            "Unknown configuration parameter \"$(parameter)\" in nvlist "),
    UT_CONFIG_PARAM_LIST_SYNTAX(7163,
            "Syntax error while parsing value \"$(value)\" for parameter \"$(parameter)\" "),
    UT_ER_DBID_ZERO(7164,
            "Database has dbid zero, use setdbid to set a valid value. "),
    UT_SS_PID_FILE_CANNOT_WRITE(7165,
            "ss.d cannot write the pid file under /tmp "),
    UT_SS_PID_FILE_NOT_FOUND(7166,
            "When ss.d is called with -stop the correct pid file for the daemon to be killed is not found under /tmp. "),
    UT_SS_KILL_DAEMON_FAILED(7167,
            "ss.d was called with -stop but failed to stop the desired daemon process "),
    UT_CONFIG_PARAM_ILLEGAL(7168,
            "Illegal/unknown parameter name \"$(parameter)\" "),
    UT_CONFIG_PARAM_NON_TUNABLE(7169,
            "Parameter \"$(parameter)\" cannot be tuned at run-time "),
    UT_CONFIG_VALUE_ILLEGAL(7170,
            "Value \"$(value)\" is not a valid value or outside the allowed range "),
    UT_ER_LEVEL2FILE_INCONSISTENT(7171,
            "Recreating AT is not possible while a level 2 file is inconsistent. "),
    UT_CONFIG_PARAM_NOT_SUPPORTED(7172,
            "Parameter \"$(parameter)\" is currently not supported for tunability. You need to manually edit the configuration file "),
    UT_ER_BLACKBOX_WRONG_VERSION(7173,
            "Incompatible black box versions. Current version is $(current_version). " +
            "Version of this file is $(file_version). "),

    /** license errors */
    LIC_ERR_ARGS(7180, "Error in arguments passed "),
    LIC_ERR_NODE(7181, "Component not licensed "),
    LIC_ERR_DATE(7182, "License expired "),
    LIC_ERR_ENVVARIABLE(7183, "Environment variable not set "),
    LIC_ERR_FILENOTFOUND(7184, "License file not found "),
    LIC_ERR_FILESYNTAX(7185, "Error in license file "),
    LIC_ERR_TEXTIGNORE(7186, "Ignoring text in license file "),
    LIC_ERR_CPU_CORES(7187,
            "The number of licensed cores is less "+
            "than the actual cores "),
    LIC_ERR_INVALIDCORE(7188, "Can not find number of cores"),
    LIC_ERR_INVALIDCPU(7189, "Can not find number of cpus"),
    LIC_ERR_CHECKSUM(7190,
            "checksum of an entry in vpsit.xml "+
            "or license.xml is wrong"),
    LIC_ERR_CPU_NOTFOUND(7191,
            "can not find a cpu type in vpsit.xml"),
    LIC_ERR_VPSIT_XML_NOTFOUND(7192,
            "can not find a vpsit.xml"),
    LIC_ERR_VPSIT_XML_ENTRY_NOTFOUND(7193,
            "can not find the given entry in vpsit.xml"),
    LIC_ERR_VPSIT_XML_ENTRY_NOT_SAVE(7194,
            "can not add the given entry in vpsit.xml"),
    LIC_ERR_VPSIT_XML_NO_MEMORY(7195,
            "can not allocate memory"),


    /** errors reported by the utilities */
    UT_W_NOT_LATEST(7200, "There is a more recent backup of this level "),
    /**
     * 7201 and 7202 are not declared, so valueOf(int) returns null for both.
     */
    UT_W_NEWER_LEVEL_2(7203, "Level 2 more recent than level 1, restore level 2 again afterward "),
    UT_W_DB_MODIFIED(7204, "Db modified since last restore "),
    UT_W_END_OF_BACKUP(7205, "End of backup "),
    /** error returned by fe_runtime */
    UT_DB_NOT_IN_DBID(7206, "Database not in osc-dbid file "),
    UT_ABNORMAL_EXIT(7207,
            "Utility process was killed or crashed. Command was '$(command)'. "),
    UT_ER_VBACKUP_FILE_READ(7208,
            "Cannot read vbackup status file for specified database "),
    UT_ER_VBACKUP_FILE_WRITE(7209,
            "Cannot write to vbackup status file for specified database "),
    UT_ER_VBACKUP_FILE_NO_ACCESS(7210,
            "Cannot access vbackup status file for specified database "),

    /**
     * Code 4208 falls in the 42xx range, not the 72xx range around it. valueOf(int) looks up by
     * number, so the position of this declaration affects only ordinal() and the order of
     * values().
     */
    UT_API_UNSUPPORTED(4208,
            "This api is not supported yet "),

    UT_CONNECTION_NOT_FOUND(7214,
            "Did not find connection id: $(connectionId) "),
    UT_CONNECTION_NO_PERMISSION(7215,
            "No permission to access connection: $(connectionId) "),

    // Replication tool error msgs
    UT_REPLICA_CREATE_EXCLUSIVE(7216,
            "To create a replica database, the source " +
            "database must be stopped and put in DBA-only multi-connection mode "),
    UT_REPLICA_WRITE_FAIL(7217,
            "Failed to write BRALEVO_ROOT/replica. "),
    UT_REPLICA_INVALID_OPERATION(7218,
            "Invalid operation on BRALEVO_ROOT/replica. "),
    UT_REPLICA_ENTRY_ALREADY_EXITS(7219,
            "Replica entry for database already exits " +
            "in BRALEVO_ROOT/replica. "),
    UT_NO_REPLICA_ENTRY(7220,
            "No entry for database in BRALEVO_ROOT/replica. "),
    UT_IS_ALREADY_A_REPLICA_DB(7221,
            "Database %s is already replicated "),
    UT_MULTIPLE_REPLICA_INFOS(7222,
            "Multiple instances of replica_info were detected "),
    UT_FAILED_TO_CLONE_OBJECTS(7223,
            "Could not replicate all the objects "),
    UT_OBJECT_NOT_IN_DB1(7224,
            "Object `%s' is in `%s' but not `%s' "),
    /**
     * Same template as UT_OBJECT_NOT_IN_DB1; only the code and the name tell the two apart. Both
     * take three strings, in order.
     */
    UT_OBJECT_NOT_IN_DB2(7225,
            "Object `%s' is in `%s' but not `%s' "),
    UT_OBJECT_VALUES_DIFFERENT(7226,
            "Object `%s' has different values in `%s' and `%s' "),
    UT_LOGGING_REQUIRED(7227,
            "CREATEREPLICA requires that logging be ON. "),
    /** replication error msgs */
    UT_GROUP_REQUIRED(7228,
            "replication does not support personal databases "),
    UT_USE_REMOVEREPLICA(7229,
            "Use REMOVEREPLICA to remove a replicated " + "database "),
    UT_ER_DBID_IN_USE(7230,
            "Attempt to assign a dbid that is already " +
            "in use. "),
    UT_ER_NOT_SUPER_USER(7231,
            "Must be super user for the operation "),
    UT_OPEN_REPLICA_FILE_FAIL(7232,
            "Attempt to open replica file failed "),

    /** rf error msgs */
    UT_ER_ALREADYON(7233, "Roll forward already on   "),
    UT_ER_ALREADYOFF(7234, "Roll forward already off  "),
    UT_ER_INVALIDARG(7235, "Invalid argument to RF    "),
    UT_ER_ARCHIVING_OFF(7236, "Archiving not turned on   "),
    UT_ER_BACKUP_OFF(7237, "Backup not started        "),
    UT_ER_BACKUP_NOCONFIRM(7238, "Prev backup not confirmed "),
    UT_ER_WRONGID(7239, "Confirmation for wrong ID "),
    UT_ER_ARCHIVING_PENDING(7240, "Archiving not turned on   "),
    UT_ER_RECOVERY_OFF(7241, "RF recovery not started   "),
    UT_ER_RFREC_TOO_LARGE(7242, "RF Record > 256K len      "),
    UT_ER_RF_INVALIDREC(7243, "Rec-aligned RF rec needed "),
    UT_CANT_CONNECT_PDB(7244,
            "Cannot connect to personal database "),
    /** misc error msgs */
    UT_DBA_PRIVILEGE(7245,
            "You need dba privilege to do this " +
            "operation "),
    UT_ER_TERM_LOGGER(7246, "Logging process terminated "),
    UT_ER_ARCHIVE_REP(7247, "Cannot archive a replicated database "),
    /** Misc Errors */
    UT_ER_INVALID_SEQNO(7248, "Out-of-order record seqno "),

    /** partition error */
    UT_ER_PTN_EXIST(7249,
            "Partition exists "),

    UT_FTS_INVALID_PDELAY(7250,
            "Invalid polling delay. Must be either 0 or -1 "),
    UT_ER_BACKUP_NO_LEVEL_0(7251, "No level 0 backup "),
    UT_DB_NOT_EMPTY(7252, "Destination database must be empty "),
    UT_DB_WRONG_STATE(7253, "Database is in the wrong state "),
    UT_DB_ALREADY_SUSPENDED(7254, "ftstool -stopsync has already been applied on the database "),

    MSG_BRALEVO_UTILITY(7255, "BRALEVO Utility $(utility) Version $(version) $(comment) "),
    /**
     * The $(from_year) and $(current_year) placeholders are left in the text as written.
     */
    MSG_BRALEVO_COPYRIGHT(7256, "Copyright (c) $(from_year)-$(current_year) BRALEVO Corporation "),
    /**
     * Takes a string for the file, then an integer for the line.
     */
    MSG_PANIC(7257, "Bralevo panicking in file '%s' at line %d "),

    /**
     * "No  " has two trailing spaces, so it is four characters long, the same as "Yes ".
     */
    MSG_YES(7258, "Yes "),
    MSG_NO(7259, "No  "),
    MSG_ERROR(7260, "Error "),
    MSG_WARNING(7261, "Warning "),
    MSG_ABORT_ACTION(7262, "Do you want to abort? "),
    /**
     * Single-letter answers, each followed by one space like most messages here.
     */
    MSG_ANSWER_YES(7263, "Y "),
    MSG_ANSWER_NO(7264, "N "),

    // udltool
    MSG_UDLTOOL_USAGE(7275, "%% %s [-d ddbname] [-l sdbname] [-n] [-p] [-s [lm]] [filename] "),
    MSG_UDLTOOL_USAGE_1(7276, "-d ddbname\tdb name where the lock model will be set "),
    MSG_UDLTOOL_USAGE_2(7277, "-l sdbname\tdb name where the lock model object is/will be located "),
    MSG_UDLTOOL_USAGE_3(7278, "-n\t\tstore the new lock model object into sdbname "),
    MSG_UDLTOOL_USAGE_4(7279, "-p\t\tprint info of the lock model currently used in ddbname "),
    MSG_UDLTOOL_USAGE_5(7280, "-s [lm]\t\tset the lock model lm in sdbname to be used in ddbname "),
    MSG_UDLTOOL_USAGE_6(7281, "filename\tname of the input file that describes the lock model "),
    MSG_UDLTOOL_USAGE_7(7282, "if -n is specified, both filename and sdbname are required "),
    MSG_UDLTOOL_USAGE_8(7283, "if -s or -p is specified, ddbname is required "),
    MSG_UDLTOOL_USAGE_9(7284, "if -s is specified and if sdbname is not provided, ddbname will be used "),
    MSG_UDLTOOL_USAGE_10(7285, "to retrieve the lock model object "),
    MSG_UDLTOOL_USAGE_11(7286, "if -s is specified, the lock model name can be obtained either from the "),
    MSG_UDLTOOL_USAGE_12(7287, "command line or from the input file "),
    MSG_UDLTOOL_USAGE_13(7288, "if -s is specified and the lock model name is not provided, the Bralevo "),
    MSG_UDLTOOL_USAGE_14(7289, "Standard Lock Model will be used "),
    MSG_UDLTOOL_USAGE_15(7290, "ddbname can be specified in the environment variable O_DBNAME "),
    MSG_UDLTOOL_USAGE_END(7291, "End of UDL help "),

    MSG_UDL_PARSE_ERROR(7292, "UDL Parser [line %d column %d] "),
    MSG_UDL_COMMENT_ERROR(7293, "UDL Parser: at line %d: no comment delimiter "),

    //Addvol
    MSG_ADDVOL_USAGE(7295, "Usage: addvol parameters [options] <dbname> "),
    MSG_ADDVOL_USAGE_1(7296, "parameters: "),
    MSG_ADDVOL_USAGE_2(7297, "-n volName\tlogical name for volume "),
    MSG_ADDVOL_USAGE_3(7298, "-p volPath\tpath of volume device/file "),
    MSG_ADDVOL_USAGE_4(7299, "options: "),
    MSG_ADDVOL_USAGE_5(7300, "-s volSize\tvolume size, default to 128M "),
    MSG_ADDVOL_USAGE_6(7301, "-e extSize\textent size, default to use backend profile "),
    MSG_ADDVOL_USAGE_7(7302, "-i        \tpre-allocate and initialize volume "),
    MSG_ADDVOL_USAGE_8(7303, "-noprint  \tsuppress display messages "),
    MSG_ADDVOL_USAGE_9(7304, "dbname: database name "),
    MSG_ADDVOL_USAGE_END(7305, "Usage: Addvol "),

    //Createdb
    MSG_CREATEDB_USAGE(7315, "Usage: createdb [options] <dbname> "),
    MSG_CREATEDB_USAGE_1(7316, "options: "),
    MSG_CREATEDB_USAGE_2(7317, "-i\t\tpre-allocate and initialize the database "),
    MSG_CREATEDB_USAGE_3(7318, "-il\t\tpre-initialize the physical and logical logs to logvolmaxsize "),
    MSG_CREATEDB_USAGE_4(7319, "-noprint\tsuppress display messages "),
    MSG_CREATEDB_USAGE_5(7320, "dbname: database name "),
    MSG_CREATEDB_USAGE_END(7321, "Usage: createdb "),

    //Dbuser
    MSG_DBUSER_USAGE(7325, "Usage: dbuser <command> [options] <dbname> "),
    MSG_DBUSER_USAGE_1(7326, "command: "),
    MSG_DBUSER_USAGE_2(7327, "-list\t\tlist database user access list (default) "),
    MSG_DBUSER_USAGE_3(7328, "-add          \tadd user to database access list "),
    MSG_DBUSER_USAGE_4(7329, "'-n' or '-P' options required , '-passwd', '-role DBA' options maybe specified"),
    MSG_DBUSER_USAGE_5(7330, "-delete       \tdelete user from access list "),
    MSG_DBUSER_USAGE_6(7331, "'-n' or '-P' options required"),
    MSG_DBUSER_USAGE_7(7332, "-chpasswd\tchange the password for an existing user "),
    MSG_DBUSER_USAGE_8(7333, "'-n' options required '-opasswd' and '-passwd' options may be specified "),
    MSG_DBUSER_USAGE_9(7334, "options: "),
    MSG_DBUSER_USAGE_10(7335, "-n name       \t      user name "),
    MSG_DBUSER_USAGE_11(7336, "-passwd  password     password "),
    MSG_DBUSER_USAGE_12(7337, "-opasswd old-password old password "),
    MSG_DBUSER_USAGE_13(7338, "-P            \t      public access "),
    MSG_DBUSER_USAGE_14(7339, "-m r | rw    \t      access mode "),
    MSG_DBUSER_USAGE_15(7340, "-noprint      \t      suppress display messages "),
    MSG_DBUSER_USAGE_16(7341, "-role DBA             give the user DBA rights "),
    MSG_DBUSER_USAGE_17(7342, "dbname: database name "),
    MSG_DBUSER_USAGE_END(7343, "Usage: dbuser "),

    //Makedb
    MSG_MAKEDB_USAGE(7345, "Usage: makedb [options] <dbname> "),
    MSG_MAKEDB_USAGE_1(7346, "options: "),
    MSG_MAKEDB_USAGE_2(7347, "[ -g | -p ] "),
    MSG_MAKEDB_USAGE_3(7348, "-g            \tgroup database "),
    MSG_MAKEDB_USAGE_4(7349, "-p            \tpersonal database "),
    MSG_MAKEDB_USAGE_5(7350, "-owner user   \tmake user as owner of database directory "),
    MSG_MAKEDB_USAGE_6(7351, "-cpprofile db \tcopy profiles from the specified db "),
    MSG_MAKEDB_USAGE_7(7352, "directory "),
    MSG_MAKEDB_USAGE_8(7353, "-nofeprofile  \tdo not create front-end profile "),
    MSG_MAKEDB_USAGE_9(7354, "-logging      \tturn logging on "),
    MSG_MAKEDB_USAGE_10(7355, "-locking      \tturn locking on "),
    MSG_MAKEDB_USAGE_11(7356, "-sglatch      \tturn multi_latch off "),
    MSG_MAKEDB_USAGE_12(7357, "-noprint      \tsuppress display messages "),
    MSG_MAKEDB_USAGE_13(7358, "-promptpasswd   prompt for DBA's password "),
    MSG_MAKEDB_USAGE_14(7359, "-beprofile filepath \tcopy server profile file from specified location"),
    MSG_MAKEDB_USAGE_15(7360, "-feprofile filepath \tcopy application profile file from specified location "),
    MSG_MAKEDB_USAGE_16(7361, "-feprofile and -nofeprofile cannot be specified together "),
    MSG_MAKEDB_USAGE_17(7362, "-feprofile and -beprofile cannot be used with -cpprofile "),
    MSG_MAKEDB_USAGE_18(7363, "dbname: database name "),
    MSG_MAKEDB_USAGE_END(7364, "Usage: makedb "),

    //Dblist
    MSG_DBLIST_USAGE(7365, "Usage: dblist [options] "),
    MSG_DBLIST_USAGE_1(7366, "options: "),
    MSG_DBLIST_USAGE_2(7367, "-all          \tlist all db in the system (default) "),
    MSG_DBLIST_USAGE_3(7368, "-owner owner  \tlist db owned by owner "),
    MSG_DBLIST_USAGE_4(7369, "-d dbName \tlist only the named database "),
    MSG_DBLIST_USAGE_5(7370, "-dir          \tlist all databases and empty "),
    MSG_DBLIST_USAGE_6(7371, "database directories "),
    MSG_DBLIST_USAGE_7(7372, "-noprint      \tsuppress display messages "),
    MSG_DBLIST_USAGE_END(7373, "Usage: dblist "),

    //Dbinfo
    MSG_DBINFO_USAGE(7375, "Usage: dbinfo <options> <dbname> "),
    MSG_DBINFO_USAGE_1(7376, "options: "),
    MSG_DBINFO_USAGE_2(7377, "[ -m | -0 | -1 | -d ]   "),
    MSG_DBINFO_USAGE_3(7378, "-m\t\tset multi-user mode "),
    MSG_DBINFO_USAGE_4(7379, "-0\t\tset unstartable mode"),
    MSG_DBINFO_USAGE_5(7380, "-1\t\tset DBA-only single-connection mode "),
    MSG_DBINFO_USAGE_6(7381, "-d\t\tset DBA-only multi-connection mode"),
    MSG_DBINFO_USAGE_7(7382, "-p\t\tprint existing database mode "),
    MSG_DBINFO_USAGE_8(7383, "-c\t\tcreate a new .lock file "),
    MSG_DBINFO_USAGE_9(7384, "-r         \tset read-only mode "),
    MSG_DBINFO_USAGE_10(7385, "dbname: database name "),
    MSG_DBINFO_USAGE_END(7386, "Usage: dbinfo "),

    //Removedb
    MSG_REMOVEDB_USAGE(7387, "Usage: removedb [options] <dbname> "),
    MSG_REMOVEDB_USAGE_1(7388, "options: "),
    MSG_REMOVEDB_USAGE_2(7389, "-f            \tforce removing database "),
    MSG_REMOVEDB_USAGE_3(7390, "-rmdir        \tremove database directory "),
    MSG_REMOVEDB_USAGE_4(7391, "-noprint      \tsuppress display messages "),
    MSG_REMOVEDB_USAGE_5(7392, "dbname: database name "),
    MSG_REMOVEDB_USAGE_END(7393, "Usage: removedb "),

    //Startdb
    MSG_STARTDB_USAGE(7395, "Usage: startdb <dbname> "),
    MSG_STARTDB_USAGE_END(7396, "Usage: startdb "),

    //Stopdb
    MSG_STOPDB_USAGE(7403, "Usage: stopdb [options] <dbname> "),
    MSG_STOPDB_USAGE_1(7404, "options: "),
    MSG_STOPDB_USAGE_2(7405, "[ -f | -s | -st ]  "),
    MSG_STOPDB_USAGE_3(7406, "-f       \tforce killing all active transactions "),
    MSG_STOPDB_USAGE_4(7407, "-s       \twait  for update RPCs to be done "),
    MSG_STOPDB_USAGE_5(7408, "-st       \twait for all active transactions to be done "),
    MSG_STOPDB_USAGE_6(7409, "-noprint      \tsuppress display messages "),
    MSG_STOPDB_USAGE_7(7410, "dbname: database name "),

    MSG_STOPDB_USAGE_END(7411, "Usage: stopdb "),

    //Makeprofile
    MSG_MAKEPROFILE_USAGE(7415, "Usage: makeprofile [options] <dbname> "),
    MSG_MAKEPROFILE_USAGE_1(7416, "options: "),
    MSG_MAKEPROFILE_USAGE_2(7417, "-cpprofile db \tcopy profiles from the specified db "),
    MSG_MAKEPROFILE_USAGE_3(7418, "directory "),
    MSG_MAKEPROFILE_USAGE_4(7419, "-nofeprofile  \tdo not create front-end profile "),
    MSG_MAKEPROFILE_USAGE_5(7420, "-logging      \tturn logging on "),
    MSG_MAKEPROFILE_USAGE_6(7421, "-locking      \tturn locking on "),
    MSG_MAKEPROFILE_USAGE_7(7422, "-sglatch      \tturn multi_latch off "),
    MSG_MAKEPROFILE_USAGE_8(7423, "-noprint      \tsuppress display messages "),
    MSG_MAKEPROFILE_USAGE_9(7424, "dbname: database name "),
    MSG_MAKEPROFILE_USAGE_END(7425, "Usage: makeprofile "),

    //Dbid
    MSG_DBID_USAGE(7426, "Usage: dbid [options] <dbname> "),
    MSG_DBID_USAGE_1(7427, "options: "),
    MSG_DBID_USAGE_2(7428, "-N            Create an osc-dbid file. <dbname> is not specified "),
    MSG_DBID_USAGE_3(7429, "-c            Create an entry in osc-dbid file for database <dbname> "),
    MSG_DBID_USAGE_4(7430, "-C <dbid>     Create an entry in osc-dbid file for database <dbname> "),
    MSG_DBID_USAGE_5(7431, "and database id as <dbid>. "),
    MSG_DBID_USAGE_6(7432, "-t <type>     Specify the type of database ( group or personal ) "),
    MSG_DBID_USAGE_7(7433, "Must be used with -c or -C options. "),
    MSG_DBID_USAGE_8(7434, "Default database type is group. "),
    MSG_DBID_USAGE_9(7435, "-d            Remove the database <dbname> entry from the osc-dbid file "),
    MSG_DBID_USAGE_10(7436, "-r            Print the database id of the database <dbname> "),
    MSG_DBID_USAGE_11(7437, "-noprint      Suppress display messages "),
    MSG_DBID_USAGE_12(7438, "dbname: database name "),
    MSG_DBID_USAGE_13(7439, "type: database type "),
    MSG_DBID_USAGE_14(7440, "1: personal database "),
    MSG_DBID_USAGE_15(7441, "2: group database "),
    MSG_DBID_USAGE_END(7442, "Usage: dbid "),

    //Reorgdb
    MSG_REORGDB_USAGE(7445, "Usage: reorgdb parameters <dbname> "),
    MSG_REORGDB_USAGE_1(7446, "parameters: "),
    MSG_REORGDB_USAGE_2(7447, "options: "),
    MSG_REORGDB_USAGE_3(7448, "-noprint      \tsuppress display messages "),
    MSG_REORGDB_USAGE_4(7449, "dbname: database name "),

    MSG_REORGDB_USAGE_END(7450, "Usage: reorgdb "),

    //Restoredb
    MSG_RESTOREDB_USAGE(7455, "Usage: restoredb parameters <dbname> "),
    MSG_RESTOREDB_USAGE_1(7456, "parameters: "),
    MSG_RESTOREDB_USAGE_2(7457, "-if device    \tinput device name "),
    MSG_RESTOREDB_USAGE_3(7458, "options: "),
    MSG_RESTOREDB_USAGE_4(7459, "-nowait       \tdon't wait for operator assistance "),
    MSG_RESTOREDB_USAGE_5(7460, "-noprint      \tsuppress display messages "),
    MSG_RESTOREDB_USAGE_6(7461, "dbname: database name "),
    MSG_RESTOREDB_USAGE_END(7462, "Usage: restoredb "),

    //Oscp
    MSG_OSCP_USAGE(7465, "Usage: oscp [options] "),
    MSG_OSCP_USAGE_1(7466, "options: "),
    MSG_OSCP_USAGE_2(7467, "-d            \tdatabase path "),
    MSG_OSCP_USAGE_3(7468, "-i            \tenvironment information "),
    MSG_OSCP_USAGE_4(7469, "-l              product version number with patch and build number "),
    MSG_OSCP_USAGE_5(7470, "-n            \tdbid node name "),
    MSG_OSCP_USAGE_6(7471, "-o            \tosc-dbid path "),
    MSG_OSCP_USAGE_7(7472, "-p            \tBralevo runtime path "),
    MSG_OSCP_USAGE_8(7473, "-r            \tBralevo root path "),
    MSG_OSCP_USAGE_9(7474, "-v            \tproduct version number "),
    MSG_OSCP_USAGE_10(7475, "-b            \tODBMS and cxx patch information "),
    MSG_OSCP_USAGE_END(7476, "Usage: oscp "),

    //SSD
    MSG_SSD_USAGE(7477, "Usage:  <command> [options] "),
    MSG_SSD_USAGE_1(7478, "Command: "),
    MSG_SSD_USAGE_2(7479, "-start or -stop         start or stop the system services daemon, requires '-port' option "),
    MSG_SSD_USAGE_3(7480, "Options: "),
    MSG_SSD_USAGE_4(7481, "-port port-number\tport number where ss.d has to accept new Bralevo connections "),
    MSG_SSD_USAGE_5(7482, "-log log-file-name\tlogs additional information to specified log file "),
    MSG_SSD_USAGE_END(7483, "Usage: ss.d "),

    //Convertdb
    MSG_CONVERTDB_USAGE(7495, "Usage: convertdb <dbname> "),
    MSG_CONVERTDB_USAGE_1(7496, "Options: "),
    MSG_CONVERTDB_USAGE_2(7497, "-noprint        suppress display messages "),
    MSG_CONVERTDB_USAGE_END(7498, "Usage: convertdb "),

    // Dblist & Dbuser & Dbinfo
    MSG_DBUSER_NAME(7505, "User Name "),
    MSG_DBUSER_READ_ACCESS(7506, "R "),
    MSG_DBUSER_WRITE_ACCESS(7507, "W "),
    MSG_DBUSER_DBA(7508, "DBA "),
    MSG_DBUSER_CREATION_DATE(7509, "Creation Date "),

    // Dblist
    MSG_DBID_HEADER_INFO(7515, "DBID file header "),
    /**
     * The labels are padded so that "=" follows exactly 14 characters of label and spaces. For
     * example, "max ID" is followed by eight spaces and "version" by seven. New header lines need
     * the same width to line up.
     */
    MSG_DBID_MAX_ID(7516, "max ID        = %d "),
    MSG_DBID_VERSION(7517, "version       = %d "),
    MSG_DBID_VERSION2(7518, "version2      = %d "),
    MSG_DBID_ENTRIES(7519, "entries       = %d "),
    MSG_DBID_VALID_ENTRIES(7520, "valid entries = %d "),
    MSG_DBID_PATH(7521, "path          = %s "),

    /**
     * In these entry lines "=" follows 13 characters: "ID" plus eleven spaces, "date created" plus
     * one. The DBID entry lines below use the same 13-character width.
     */
    MSG_DBLIST_ENTRY(7525, "ID           = %d "),
    MSG_DBLIST_ENTRY_EMPTY(7526, "ID           = EMPTY DB DIRECTORY "),
    MSG_DBLIST_DBNAME(7527, "DB name      = %s "),
    MSG_DBLIST_CREATOR(7528, "creator      = %s "),
    MSG_DBLIST_DATE_CREATED(7529, "date created = %s "),
    MSG_DBLIST_TYPE_PERSONAL(7530, "db type      = PERSONAL DATABASE "),
    MSG_DBLIST_TYPE_GROUP(7531, "db type      = GROUP DATABASE "),
    MSG_DBLIST_TYPE_UNIVERSAL(7532, "db type      = PUBLIC DATABASE "),
    MSG_DBLIST_TYPE_UNKNOWN(7533, "db type      = UNKNOWN "),
    MSG_DBLIST_VERSION(7534, "db version   = %s "),
    MSG_DBLIST_GROUPID(7535, "db group id  = %d "),

    // Dbid
    MSG_DBID_ENTRY(7545, "DBID entry %d "),
    MSG_DBID_ENTRY_EMPTY(7546, "ID           = EMPTY DB DIRECTORY "),
    MSG_DBID_ID(7547, "ID           = %d "),
    MSG_DBID_DBNAME(7548, "DB name      = %s "),
    MSG_DBID_CREATOR(7549, "creator      = %s "),
    MSG_DBID_DATE_CREATED(7550, "date created = %s "),
    MSG_DBID_DBVERSION(7551, "version      = %s "),

    // oscp
    MSG_VERSION(7555, "Bralevo Product Version: %s "),
    MSG_ROOT_PATH(7556, "Bralevo Root Path: %s "),
    MSG_ROOT_NOACCESS(7557, "WARNING: no access to root path "),
    MSG_TOO_MANY_LINK_LEVELS(7558, "WARNING: too many level of links "),
    MSG_RUNTIME_PATH(7559, "Bralevo Runtime Path: %s "),
    MSG_DB_DIRECTORY(7560, "Bralevo DB Directory: %s "),
    MSG_DB_NOACCESS(7561, "WARNING: no access to db directory "),
    MSG_BRALEVO_CFG(7562, "BRALEVO_CFG: %s "),
    MSG_ROOT_ENV(7563, "BRALEVO_ROOT: %s "),
    MSG_DB_ENV(7564, "BRALEVO_DB: %s "),
    MSG_DBID_ENV(7565, "BRALEVO_DBID: %s "),
    MSG_REL_ENV(7566, "BRALEVO_REL: %s "),
    MSG_SSD_NOACCESS(7567, "WARNING: CANNOT LOCATE ss.d "),
    MSG_SSD(7568, "Bralevo ss.d Location: %s "),
    MSG_DBID_NODE(7569, "Bralevo osc-dbid node name: %s "),
    MSG_DBID_PATH_IS(7570, "Bralevo osc-dbid path: %s "),
    // dbuser
    MSG_ADD_USER(7575, "Adding User Name = %s "),
    MSG_ADD_USER_INFO(7576, "User Inserted "),
    MSG_DELETE_USER(7577, "Deleting User Name = %s "),
    MSG_DELETE_USER_INFO(7578, "User Deleted "),
    // backup
    MSG_WRONG_VOLUME_MOUNTED(7585, "WRONG VOLUME SEQUENCE NUMBER "),
    MSG_CHECK_VOLUME_NUMBER(7586, "ATTENTION: Is new tape #%d mounted and ready? "),
    MSG_VOLUME_INFO(7587, "volume %s at %s, size=%d "),
    // reorg
    MSG_REORGDB_INFO(7595, "Reorganizing database "),
    MSG_REORGDB_DEVICE(7596, "device path = %s "),
    // restore
    MSG_RESTOREDB_INFO(7605, "Restoring database "),
    MSG_RESTOREDB_NAME(7606, "database name = %s "),
    MSG_RESTOREDB_VOLUMES(7607, "total volumes = %d "),
    // Compressdb
    MSG_COMPRESSDB_INFO(7615, "Compress Database "),
    MSG_COMPRESSDB_FAILED(7616, "ERROR: Compress Database Failed "),
    MSG_COMPRESSDB_RESTORE(7617, "Restoring database "),
    // removedb
    MSG_REMOVEDB_WARNING(7625, "Attempt to force removal of database "),
    MSG_REMOVEDB_SYSVOL(7626, "Warning: system volume may be corrupted "),
    MSG_REMOVEDB_DATAVOL(7627, "user volumes created by addvol utility are not removed "),
    MSG_REMOVEDB_RETRY(7628, "Retrying (this may take up to 2 minutes) "),
    MSG_REMOVEDB_DBID(7629, "Database entry %d removed from ID file "),
    MSG_REMOVEDB_VOLNAME(7630, "deleting volume at %s "),
    MSG_REMOVEDB_DBDIR(7631, "Removing database directory %s "),
    // addvol
    MSG_ADDVOL_INFO(7635, "Add Volume "),
    MSG_ADDVOL_NAME(7636, "volume name = %s "),
    /**
     * %u is not a java.util.Formatter conversion, so String.format throws
     * UnknownFormatConversionException. The other "size=%u pages" templates behave the same way.
     */
    MSG_ADDVOL_SIZE(7637, "volume size = %u pages ( page size = %d bytes )  "),
    MSG_ADDVOL_PATH(7638, "volume path = %s "),
    MSG_ADDVOL_OFFSET(7639, "volume offset = %d "),
    MSG_ADDVOL_EXTSIZE(7640, "extent size = %d "),
    MSG_ADDVOL_NUMOFEXT(7641, "number extents = %d "),
    MSG_ADDVOL_INSERT_ENTRY(7642, "Inserting volume entry "),
    // createdb
    MSG_CREATEDB_DBID(7645, "database ID is %d "),
    MSG_CREATEDB_PLOG(7646, "Physical log volume created at %s "),
    MSG_CREATEDB_PLOG_INFO(7647, "size=%u pages ( page size = %d bytes )  "),
    MSG_CREATEDB_LLOG(7648, "Logical log volume created at %s "),
    MSG_CREATEDB_LLOG_INFO(7649, "size=%u pages ( page size = %d bytes )  "),
    MSG_CREATEDB_SYSVOL(7650, "System volume created at %s "),
    MSG_CREATEDB_SYSVOL_INFO(7651, "size=%u pages ( page size=%d bytes ), extent size=%d, number of extents=%d "),
    MSG_CREATEDB_FORMAT(7652, "Formatting system volume "),
    MSG_CREATEDB_SYSCLASS(7653, "Creating system classes "),
    // stopdb
    MSG_STOPDB_WARNING(7655, "Database may be inconsistent while attempting to remove shared memory "),
    MSG_STOPDB_RETRY(7656, "Retrying (this may take up to 3 minutes) "),
    // makedb
    MSG_MAKE_DIRECTORY(7657, "Making directory at %s "),
    MSG_BEPROFILE(7665, "Back end profile created at %s "),
    MSG_FEPROFILE(7666, "Front end profile created at %s "),
    // mt - udl
    MSG_LOCK_MODES(7675, "%s Lock Model has %d lock modes "),
    MSG_LOCK_RS_TABLE(7676, "Relative Strength Table "),
    MSG_LOCK_COMP_TABLE(7677, "Compatibility Table "),
    MSG_LOCK_IPEL_TABLE(7678, "Implicit Promotion of Explicit Locks Table "),
    MSG_LOCK_PROMO_TABLE(7679, "Other Promotions Table "),
    // o_errmsg
    MSG_MSG_NOTFOUND(7685, "Non-existent error message "),
    MSG_MSG_FILE_NOTFOUND(7686, "Can't find error message file error.msg "),
    MSG_MSG_CREATE_INDEX(7687, "Can't create error message index file error.msi "),
    MSG_MSG_WRITE_INDEX(7688, "Error while writing error message index file error.msi "),
    MSG_MSG_REMOVE_INDEX(7689, "Error while removing faulty error message index file error.msi "),
    MSG_MSG_SEEK_ERROR(7690, "Error while seeking on error message index file error.msi "),
    MSG_MSG_LINE_ERROR(7691, "Error: A line in error message file error.msg does not begin with a number "),
    // misc
    MSG_DBMODE(7695, "Database is in %s mode "),
    MSG_CREATE_DBLOCK(7696, "Database lock file is created "),
    MSG_DB_IS_CONSISTENT(7697, "WARNING: Ensure that database is in a consistent state "),
    MSG_DB_STARTUP_ERROR(7698,
            "WARNING: An inconsistency was detected during database process startup (E%d). " +
            "Please contact Bralevo Support. "),
    MSG_STARTDB_BEGIN_PHY_REC(7700, "Beginning physical recovery phase "),
    MSG_STARTDB_END_PHY_REC(7701, "Ending physical recovery phase "),
    MSG_STARTDB_BEGIN_LOG_REC(7702, "Beginning logical recovery phase "),
    MSG_STARTDB_END_LOG_REC(7703, "Ending logical recovery phase "),
    MSG_STARTDB_BEGIN_PREINIT_PLOG(7704, "Beginning physical log pre-initialization phase "),
    MSG_STARTDB_BEGIN_PREINIT_LLOG(7705, "Beginning logical log pre-initialization phase "),
    MSG_STARTDB_END_PREINIT_PLOG(7706, "Ending physical log pre-initialization phase "),
    MSG_STARTDB_END_PREINIT_LLOG(7707, "Ending logical log pre-initialization phase "),
    MSG_STARTDB_LAUNCH_STARTUP_SCRIPT(7708, "Launching startup executable "),
    MSG_STARTDB_NEEDS_RECOVERY(7709, "WARNING: Database contains some incomplete transactions and needs recovery. "),
    // Createreplica
    MSG_CREATEREPLICA_USAGE(7710, "Usage: createreplica [options] <dbname> <replica-dbname> "),
    MSG_CREATEREPLICA_USAGE_1(7711, "options: "),
    MSG_CREATEREPLICA_USAGE_2(7712, "-i              pre-allocate and initialize the database "),
    MSG_CREATEREPLICA_USAGE_3(7713, "-noprint        suppress display messages "),
    MSG_CREATEREPLICA_USAGE_4(7714, "-nocreate       copy to existing database "),
    MSG_CREATEREPLICA_USAGE_5(7715, "-nocopy         setup replica information only "),
    MSG_CREATEREPLICA_USAGE_6(7716, "-threads N      fork N threads for copying "),
    MSG_CREATEREPLICA_USAGE_7(7717, "-batchsize M    copy M objects per transaction (default = 1000) "),
    MSG_CREATEREPLICA_USAGE_8(7718, "-noprogress     do not report overall copy progress on the console "),
    MSG_CREATEREPLICA_USAGE_9(7719, "dbname: name of database to replicate "),
    MSG_CREATEREPLICA_USAGE_10(7720, "replica-dbname: database name for replica "),
    MSG_CREATEREPLICA_USAGE_11(7721, "-nocreate and -i cannot be used together "),
    MSG_CREATEREPLICA_USAGE_END(7722, "Usage: createreplica "),

    // Removereplica
    MSG_REMOVEREPLICA_USAGE(7726, "Usage: removereplica [options] <replica-dbname> "),
    MSG_REMOVEREPLICA_USAGE_1(7727, "options: "),
    MSG_REMOVEREPLICA_USAGE_2(7728, "-f              force removing of database "),
    MSG_REMOVEREPLICA_USAGE_3(7729, "-rmdir          remove database directory "),
    MSG_REMOVEREPLICA_USAGE_4(7730, "-noremove       don't remove database "),
    MSG_REMOVEREPLICA_USAGE_5(7731, "-noprint        suppress display messages "),
    MSG_REMOVEREPLICA_USAGE_6(7732, "replica-dbname: name of replica database "),
    MSG_REMOVEREPLICA_USAGE_END(7733, "Usage: removereplica "),

    //Compare Replica
    MSG_COMPAREDB_USAGE(7735, "Usage: comparedb [options] <db1> <db2> "),
    MSG_COMPAREDB_USAGE_1(7736, "options: "),
    MSG_COMPAREDB_USAGE_2(7737, "-value          compare object values "),
    MSG_COMPAREDB_USAGE_3(7738, "-noprint        suppress display messages "),
    MSG_COMPAREDB_USAGE_4(7739, "-advanced -classes <class1> <class2> ...        compare only the listed classes "),
    MSG_COMPAREDB_USAGE_5(7740, "-classes <class1> <class2> ...        compare only the listed classes "),
    MSG_COMPAREDB_USAGE_6(7741, "-fullcompare        list all the differences (option incompatible with -noprint) "),
    MSG_COMPAREDB_USAGE_7(7742, "db1: name of first database "),
    MSG_COMPAREDB_USAGE_8(7743, "db2: name of second database "),
    MSG_COMPAREDB_USAGE_END(7744, "Usage: comparedb "),

    //Setdbid
    MSG_SETDBID_USAGE(7745, "Usage: setdbid [options] <dbid> <dbname> "),
    MSG_SETDBID_USAGE_1(7746, "options: "),
    MSG_SETDBID_USAGE_2(7747, "-noprint        suppress display messages "),
    MSG_SETDBID_USAGE_3(7748, "dbid: new dbid number "),
    MSG_SETDBID_USAGE_4(7749, "dbname: name of the database "),
    MSG_SETDBID_USAGE_END(7750, "Usage: setdbid "),

    //Setmindbid
    MSG_SETMINDBID_USAGE(7755, "Usage: setmindbid [options] <dbid> "),
    MSG_SETMINDBID_USAGE_1(7756, "options: "),
    MSG_SETMINDBID_USAGE_2(7757, "-noprint        suppress display messages "),
    MSG_SETMINDBID_USAGE_3(7758, "dbid: new minimum dbid number "),
    MSG_SETMINDBID_USAGE_END(7759, "Usage: setmindbid "),

    // replica
    MSG_CREATEREPLICA_DONE(7765, "The replica has been successfully created. "),
    MSG_REMOVEREPLICA_DONE(7766, "The replica has been successfully removed. "),
    MSG_REPLICA_FILE_REMINDER(7767, "**REMEMBER TO CHECK THE REPLICA FILE** "),
    MSG_COMPAREDB_VALUE_SUCCESS(7768, "Success! Object LOIDs and values are the same in both databases. "),
    MSG_COMPAREDB_LOID_SUCCESS(7769, "Success! Object LOIDs are the same in both databases. "),
    MSG_COMPAREDB_DIFFERENCES(7770, "Some of the objects are different in two databases. "),

    //Adduser
    MSG_ADDUSER_USAGE(7775, "Usage: adduser [options] <dbname> "),
    MSG_ADDUSER_USAGE_1(7776, "options (either -n or -P is required): "),
    MSG_ADDUSER_USAGE_2(7777, "-n name       \tuser name "),
    MSG_ADDUSER_USAGE_3(7778, "-P            \tpublic access "),
    MSG_ADDUSER_USAGE_4(7779, "-noprint      \tsuppress display messages "),
    MSG_ADDUSER_USAGE_5(7780, "dbname: database name "),
    MSG_ADDUSER_USAGE_END(7781, "Usage: adduser "),
    //Deluser
    MSG_DELUSER_USAGE(7785, "Usage: deluser [options] <dbname> "),
    MSG_DELUSER_USAGE_1(7786, "options (either -n or -P is required): "),
    MSG_DELUSER_USAGE_2(7787, "-n name       \tuser name "),
    MSG_DELUSER_USAGE_3(7788, "-P            \tpublic access "),
    MSG_DELUSER_USAGE_4(7789, "-noprint      \tsuppress display messages "),
    MSG_DELUSER_USAGE_5(7790, "dbname: database name "),
    MSG_DELUSER_USAGE_END(7791, "Usage: deluser "),

    //MSG_polling
    MSG_POLLING_BEGIN(7792, "Polling process %d begins "),
    MSG_POLLING_BEGINSESSION(7793, "Polling begin session on %s "),
    MSG_POLLING_ENDSESSION(7794, "Polling end session "),
    MSG_POLLING_CONNECTDB(7795, "Polling connectdb to %s "),
    MSG_POLLING_DISCONNECTDB(7796, "Polling disconnect from %s "),
    MSG_POLLING_SETDBUP(7797, "Polling set %s to UP "),
    MSG_POLLING_SETDBSYNC(7798, "Polling set %s to SYNC "),
    MSG_POLLING_RECURSIVE_FAIL(7799, "Polling gets recursive failure on %s "),
    MSG_POLLING_FAIL(7800, "Polling process fails on %s with err %d "),
    MSG_POLLING_EXIT_OK(7801, "Polling exits successfully "),
    MSG_POLLING_EXIT_FAIL(7802, "Polling exits with err %d "),
    MSG_POLLING_SETDB_FAIL(7803, "Polling set db status on %s fails with err %d "),
    MSG_POLLING_BEGINSESSION_FAIL(7804, "Polling begin session on %s fails with err %d "),
    MSG_POLLING_ENDSESSION_FAIL(7805, "Polling end session fails with err %d "),
    MSG_POLLING_CONNECTDB_FAIL(7806, "Polling connectdb fails with err %d "),
    MSG_POLLING_BEGIN_SYNC(7807, "Polling begins to do the sync from %s to %s "),
    MSG_POLLING_SYNC_FAIL(7808, "Polling sync fails with err %d "),
    MSG_POLLING_DISCONNECTDB_FAIL(7809, "Polling disconnectdb fails with err %d "),
    MSG_POLLING_SET_UNSTARTABLE(7810, "Polling has set %s to unstartable mode automatically "),
    MSG_POLLING_SET_MULTIUSER(7811, "Polling has set %s back to multi-user mode "),
    MSG_POLLING_USAGE(7812, "Usage: polling <fromdb> <todb> "),
    MSG_POLLING_COMMIT(7813, "Polling does a commit "),
    MSG_POLLING_COMMIT_FAIL(7814, "Polling commit fails with err %d "),
    MSG_POLLING_SYNC_OK(7815, "Polling finishes the sync successfully "),
    MSG_POLLING_RUNNING(7816, "Polling already running "),
    MSG_POLLING_VANISH(7817, "Polling disappeared "),

    //vcopydb
    MSG_VCOPYDB_USAGE(7818, "Usage: vcopydb [options] <dbname> <replica-dbname> "),
    MSG_VCOPYDB_USAGE_1(7819, "options: "),
    MSG_VCOPYDB_USAGE_2(7820, "-nolock         ignore locks in source db "),
    MSG_VCOPYDB_USAGE_3(7821, "-i              pre-allocate and initialize the database "),
    MSG_VCOPYDB_USAGE_4(7822, "-noprint        suppress display messages "),
    MSG_VCOPYDB_USAGE_5(7823, "-nocreate       copy to existing database "),
    MSG_VCOPYDB_USAGE_6(7824, "-threads N      fork N threads for copying "),
    MSG_VCOPYDB_USAGE_7(7825, "-batchsize M    copy M objects per transaction (default = 1000) "),
    MSG_VCOPYDB_USAGE_8(7826, "-noprogress     do not report overall copy progress on the console "),
    MSG_VCOPYDB_USAGE_9(7827, "-optimize       use automatic profile tuning for speedup "),
    MSG_VCOPYDB_USAGE_10(7828, "dbname: name of database to replicate "),
    MSG_VCOPYDB_USAGE_11(7829, "replica-dbname: database name for replica "),
    MSG_VCOPYDB_USAGE_12(7830, "-nocreate and -i cannot be used together "),
    MSG_VCOPYDB_USAGE_END(7831, "Usage: vcopydb "),

    MSG_POLLING_SETTING_MULTIUSER(7832, "Polling is setting %s back to multi-user mode "),
    MSG_VCOPYDB_DONE(7833, "The database has been successfully copied. "),

    //ftstool
    MSG_FTSTOOL_USAGE(7835, "Usage: ftstool [options] <dbname> "),
    MSG_FTSTOOL_USAGE_1(7836, "options: "),
    MSG_FTSTOOL_USAGE_2(7837, "-p T   fork a polling process after T seconds "),
    MSG_FTSTOOL_USAGE_3(7838, "T can be either: "),
    MSG_FTSTOOL_USAGE_4(7839, "0: no delay, or "),
    MSG_FTSTOOL_USAGE_5(7840, "-1: disable automatic forking "),
    MSG_FTSTOOL_USAGE_6(7841, "-disable/-forcedisable "),
    MSG_FTSTOOL_USAGE_7(7842, "-enable "),
    MSG_FTSTOOL_USAGE_8(7843, "-stopsync [-batchsize N]  change database to SUSPEND state "),
    MSG_FTSTOOL_USAGE_9(7844, "polling records are discarded in batches: default N = 1000"),
    MSG_FTSTOOL_USAGE_10(7845, "-status "),
    MSG_FTSTOOL_USAGE_11(7846, "dbname: database name "),
    MSG_FTSTOOL_USAGE_END(7847, "Usage: ftstool "),
    MSG_FTSTOOL_CURRENTPD(7848, "Current polling delay: %d "),
    MSG_FTSTOOL_SETPD(7849, "Setting polling delay to %d "),
    MSG_FTSTOOL_SUSPEND(7850, "Database state changed to SUSPEND "),
    MSG_BRALEVO_RELEASE(7855, "Bralevo Release Version: %s "),
    MSG_PLATFORM(7856, "Platform: %s "),
    MSG_OS(7857, "Operating System: %s "),
    MSG_OS_PATCH(7858, "OS Patch Info: %s "),
    MSG_C(7859, "C Version: %s "),
    MSG_CPLUSPLUS(7860, "C++ Version: %s "),
    MSG_CPLUSPLUS_PATCH(7861, "C++ Patch Info: %s "),
    MSG_VARCOMPARE_USAGE(7865, "Usage: varcompare -classes <class1> <class2> ... <db1> <db2> "),
    MSG_VARCOMPARE_USAGE_1(7866, "db1: name of first database "),
    MSG_VARCOMPARE_USAGE_2(7867, "db2: name of second database "),
    MSG_VARCOMPARE_USAGE_END(7868, "Usage: varcompare "),

    MSG_VMOVEDB_USAGE(7869, "Usage: vmovedb [options] [-C c1 c2 c3 ...] <source> <target> "),
    MSG_VMOVEDB_USAGE_1(7870, "options: "),
    MSG_VMOVEDB_USAGE_2(7871, "-subclasses \tselect all subclasses for the specified classes "),
    MSG_VMOVEDB_USAGE_3(7872, "-closure L \tmove objects in closure set for L levels "),
    MSG_VMOVEDB_USAGE_4(7873, "-threads N \tfork N threads in vmovedb  "),
    MSG_VMOVEDB_USAGE_5(7874, "-batchsize S \tmove S objects per transaction (default = 1000) "),
    MSG_VMOVEDB_USAGE_6(7875,
            "-C <c1> <c2> <c3> .... \tselect objects from classes c1, c2, c3 only (default = all user defined classes) "),
    MSG_VMOVEDB_USAGE_7(7876, "source: name of source database "),
    MSG_VMOVEDB_USAGE_8(7877, "target: name of the target database "),
    MSG_VMOVEDB_USAGE_END(7878, "Usage: vmovedb "),
    MSG_VMOVEDB_DONE(7879, "Vmovedb completed successfully "),

    //getvbackupstatus
    MSG_GETVBACKUPSTATUS_USAGE(7880, "Usage: getvbackupstatus <dbname> "),
    MSG_GETVBACKUPSTATUS_USAGE_END(7881, "Usage: getvbackupstatus "),
    MSG_GETVBACKUPSTATUS_DONE(7882, "getvbackupstatus executed successfully "),

    /** vlicvrfy */
    MSG_VLICVRFY_USAGE(7885, "Usage: vlicvrfy [ <license-file> ] "),
    MSG_VLICVRFY_USAGE_END(7886, "Usage: vlicvrfy "),
    MSG_VLICCHK_USAGE(7887, "Usage: vlicchk -c <component> -v <version> [ <license-server> ] "),
    MSG_VLICCHK_USAGE_END(7888, "Usage: vlicchk "),

    /**
     * The semicolon ends the constant list, so new constants go before it. This template uses %u,
     * which java.util.Formatter does not accept; passing it to String.format throws
     * UnknownFormatConversionException.
     */
    MSG_NET_MSG_CORRUPTED(7900, "Client pid %u Client Process Name %s Connection id %u ");

    /**
     * Lookup table from numeric code to constant, used by valueOf(int). It is filled once in the
     * static block below and never written again, so once class initialization finishes it holds
     * every code declared in this enum.
     */
    private static final Map<Integer, DatastoreErrorCodes> codes = new HashMap<Integer, DatastoreErrorCodes>();

    static {
        // All enum constants are constructed before this block runs. That is why the map is filled
        // here and not in the constructor: while the constants are being constructed, this static
        // field is still null. values() returns the constants in declaration order, so if two
        // constants ever shared a code, HashMap.put would keep the one declared later.
        for (DatastoreErrorCodes error : values()) {
            // getCode() returns an int, which is boxed to an Integer key. NO_ERROR is stored under
            // -1 like any other code.
            codes.put(error.getCode(), error);
        }
    }

    /**
     * Both fields are assigned only in the constructor and keep their values for the lifetime of
     * the constant.
     */
    private int code;
    private String message;

    /**
     * Enum constructors are implicitly private. Each constant passes its numeric code and its
     * message template. The message may be null (NO_ERROR) or empty (for example NET_CEILING and
     * ARC_BASE), and it is stored exactly as given, trailing spaces included.
     */
    private DatastoreErrorCodes(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the template verbatim. $(name) placeholders and printf-style conversions such as %s
     * or %d stay unexpanded, and trailing padding is kept. The result is null for NO_ERROR and
     * empty for constants declared with "".
     */
    public String getMessage() {
        return message;
    }

    /**
     * The numeric code. It is the key for valueOf(int) and the first part of toString().
     */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The format is code, " - ", constant name, ": ", message. VSL_BLKSZ_INVAL gives "2 -
        // VSL_BLKSZ_INVAL: Invalid block size     " with its padding. NO_ERROR gives "-1 -
        // NO_ERROR: null", because string concatenation renders a null message as "null".
        return code + " - " + super.toString() + ": " + message;
    }

    /**
     * This overloads the compiler-generated valueOf(String) and looks a constant up by its numeric
     * code instead. For a code with no constant it returns null rather than throwing. For example,
     * valueOf(12) gives VSL_CLK_NBUF, valueOf(-1) gives NO_ERROR, and valueOf(39) gives null
     * because the declarations skip from 38 to 41.
     */
    public static DatastoreErrorCodes valueOf(int code) {
        return codes.get(code);
    }
}
