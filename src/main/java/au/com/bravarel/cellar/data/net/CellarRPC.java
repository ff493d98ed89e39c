/*
 * Constants for the remote Cellar RPC protocol: method names and parameter keys used to build
 * requests, numeric error codes, request header names, and the keys of an error object in a
 * response.
 */
package au.com.bravarel.cellar.data.net;

public class CellarRPC {
	/**
	 * Method names and parameter keys; NetworkDataSource puts these keys into the JSON params
	 * object of each call.
	 */
	public static final String 
		EXPORT_SHORT = "short",

		FIND = "find",
		GET_DOCUMENT = "get_document",
		LIST_ALL_TYPES = "list_all_types",
		LIST_DOCUMENTS_BY_DOCIDS = "list_documents_by_docids",

		PARAM_PREDICATE = "predicates",
		PARAM_TYPES = "types",
		PARAM_DOCID = "docid",
		PARAM_DOCIDS = "docids",
		PARAM_EXPORT = "export_profile";

	/**
	 * Numeric error codes a response may carry under ERROR_NAME.
	 */
	public static final int 

		ERROR = 500,
		ERROR_DOCUMENTNOTFOUND = 200,
		ERROR_TOOMANYDOCUMENTS = 201,

		ERROR_NOTIMPLEMENTED = 1,
		ERROR_VALUE = 2,
		ERROR_ASSERTION = 3,
		ERROR_RUNTIME = 4,
		ERROR_INDEX = 5,

		ERROR_BADREQUEST = 97,
		ERROR_PASSWORD_MISMATCH = 89,
		ERROR_DENIED = 93,
		ERROR_EXCEPTION = 99,
		ERROR_LOADER = 100,
		ERROR_BADURL = 101,
		ERROR_DATABASEWRAPPER = 102;

	/**
	 * Header names, then the keys getAll reads from a streamed item to detect and log an error.
	 */
	public static final String
		
		HEADER_TIMESTAMP = "Cellar-Timestamp",
		HEADER_VERIFICATION = "Cellar-Verification",
		HEADER_USERNAME = "Cellar-username",
		HEADER_PASSWORD = "Cellar-password",
		HEADER_KEY = "Cellar-Access-Key",
		
		ERROR_NAME = "error",
		ERROR_MESSAGE = "message";
}
