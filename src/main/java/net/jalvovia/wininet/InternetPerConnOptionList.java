package net.jalvovia.wininet;

/**
 * Field order follows the native struct. configureAutoProxy sets dwSize to 20, which is five
 * 4-byte fields.
 */
class InternetPerConnOptionList {
    int			dwSize;		/* size of the INTERNET_PER_CONN_OPTION_LIST struct */
    /* OPTIONAL */ String	 pszConnection;	/* connection name to set/query options	*/
    int			dwOptionCount;	/* number of options to set/query */
    int			dwOptionError;	/* on error, which option failed */
    int			pOptions;
}
