package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Wraps one named prepared ESQL statement; the statement is rebuilt whenever the query or the
 * requested cursor type/holdability changes.
 */
public class EsqlPrepare{

	private String name          = null;
	private boolean statNoData   = false; // table connected with the query is a no data?
	private boolean call   = false; // table connected with the Call 
	private PreparedStatement hstmt = null;
	private int rowCount         = 0;
	private Connection con 		 = null;
	private int type 			 = 0;
	private int holdability 	 = 0;	
	private String query = null;
	private final Logger log = LoggerFactory.get(2048);	
	private Vector<String> nameBind = new Vector<String>();	
	
	public EsqlPrepare(String name, int type,int holdability) {
		super();
		this.name = name;
		this.type =  type;
		this.holdability = holdability;
	}
	/**
	 * 
	 * @param con: connection
	 * @param query
	 * @throws SQLException
	 */
	public void setQuery(Connection con , String query) throws SQLException {
		this.query = query;
		this.con = con;
		statNoData = EsqlRuntime.isStatNoData(this.query);
		call = EsqlRuntime.isCall(this.query);
		nameBind.clear();
		if(hstmt!=null){
			try {
				if(log != null)
					log.info("Developers log: EsqlPrepare: before close PS "+hstmt);
				hstmt.close();
			} catch (SQLException e) {
				//se non posso chiudere lo statement devo continuare lo stesso
			}
	    }
		/*
		 * Serve per verificar se ho degli host Avriable
		 */
		 if(this.query.contains(" :")){
			    // Padding parentheses and commas with spaces splits them off host variables, e.g.
			    // "VALUES(:a,:b)" becomes tokens ":a" and ":b".
			    this.query= padOutsideLiterals(this.query);
			    // Splitting on single spaces leaves empty tokens for runs of spaces; they are
			    // re-added as extra blanks and do not affect the SQL.
			    String queryElements [] =  this.query.split(" ");
			    this.query="";
			    boolean inLiteral = false;
			    for (int i=0; i<queryElements.length; i++) {
			       // Each ":name" token becomes a positional "?" and its name is appended to
			       // nameBind in the same order, so binding must follow nameBind order.
			       if(!inLiteral && queryElements[i].startsWith(":")){
			    	   // nameBind is cleared at the start of setQuery, so it holds only the names
			    	   // of this query.
			    	   nameBind.addElement(queryElements[i].substring(1));
			       	   this.query+=" ?";
			       }else
			           this.query+=" "+queryElements[i];
			       if((queryElements[i].length()-queryElements[i].replace("'", "").length())%2==1)
			           inLiteral=!inLiteral;
			    }	   
			}
	    
	        hstmt =EsqlRuntime.getStatement(this.con,this.query,type,holdability);
	        if(log != null)
				log.info("Developers log: EsqlPrepare: after open PS "+hstmt);			
		
	}
	
	public ResultSet exec(int newType, int newHoldability,EsqlCursor ec) throws SQLException{
		// A statement prepared with one result set type or holdability cannot serve another, so it
		// is re-prepared and the cursor parameters bound again.
		if(type!=newType || holdability!=newHoldability){
			type=newType;
			holdability=newHoldability;
			if(hstmt!=null){
				try {
					hstmt.close();
				} catch (SQLException e) {
					//se non posso chiudere lo statement devo continuare lo stesso
				}
			}
			hstmt =EsqlRuntime.getStatement(this.con,this.query,type,holdability);
			if(log != null)
				log.info("Developers log: EsqlPrepare: after open PS "+hstmt);			
			ec.setParams(hstmt);
		}
		ec.callExecuteHook(this.query, this.hstmt);
		// Reset before executing so a failed or query-type execution never reports the previous
		// update count.
		rowCount = 0;
		if(hstmt !=null){
			
			 /**
			  * Fetch size del driver JDBC, se configurato
			  */
			if(!statNoData)
				if( Config.getProperty(".jdbc.fetch_size", 0) != 0)
					hstmt.setFetchSize(Config.getProperty(".jdbc.fetch_size", 0));			
			// True means the first result is a ResultSet; false means an update count.
			if(hstmt.execute()){
				rowCount = 0;
				ResultSet rs = hstmt.getResultSet();
				if(log != null)
					log.info("Developers log: EsqlPrepare: after open RS "+hstmt+" call="+call+" query["+query+"]");				
				// per una CALL di store proc. scorre i risultati successivi
				if(call){
					// For a CALL, further results are consumed before returning; the result set
					// from the first result is still the one returned.
					while(moreResults()){
						if(log != null)
							log.info("Developers log: EsqlPrepare in while moreResult "+hstmt+" call="+call);		 
					}
					if(log != null)
						log.info("Developers log: EsqlPrepare moreResult "+hstmt+" call="+call);		
				}
				return rs;
			}
			else{
				// Returns -1 when the driver has no update count.
				rowCount = hstmt.getUpdateCount();
			}
		}
		else
			EsqlRuntime.esqlError(7,"/Syntax error");
		// Reached for update statements and after the syntax error; callers read getRowCount
		// instead.
		return null;
	}
	
	/**
	 * Imposta i parametri del cursore sullo statement preparato
	 * @param ec
	 * @throws SQLException
	 */
     void setParams(EsqlCursor ec) throws SQLException{
		ec.setParams(hstmt);
	}

	public void close() throws SQLException{
			if(hstmt!=null){
				if(log != null)
					log.info("Developers log: EsqlPrepare: before close PS "+hstmt);
				hstmt.close();
			}
	}
	
	/**
	 * Moves to the next result and keeps the current result set open. Drivers that cannot keep it
	 * open (KEEP_CURRENT_RESULT refused) move on with the default, which closes it.
	 */
	private boolean moreResults() throws SQLException{
		try {
			return hstmt.getMoreResults(Statement.KEEP_CURRENT_RESULT);
		} catch (SQLException e) {
			return hstmt.getMoreResults();
		}
	}

	private static String padOutsideLiterals(String q){
		String[] parts = q.split("'", -1);
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<parts.length; i++) {
			if(i>0)
				sb.append('\'');
			sb.append(i%2==0 ? parts[i].replaceAll("\\(", " \\( ").replaceAll("\\)", " \\) ")
					.replaceAll(",", " , ").replaceAll(":", " :") : parts[i]);
		}
		return sb.toString();
	}

	public boolean isStatNoData(){
		return statNoData;
	}
	
	public boolean isCall(){
		return call;
	}
	public int getRowCount(){
		return rowCount;
	}
	public String getQuery() {
		return query;
	}
	public String getName() {
		return name;
	}
	public PreparedStatement getHstmt() {
		return hstmt;
	}
	public Vector getNameBind() {
		return nameBind;
	}
	

}
