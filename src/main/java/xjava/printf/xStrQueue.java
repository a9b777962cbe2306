package xjava.printf;

/******************************************************************** 

		xStrQueue.java

		 a circular queue of strings, used by xFormat.sprintf

 
********************************************************************/
//! !class xStrQueue
public class xStrQueue{
//
//! position in the list, 0 for the list head
public int key ;
//! the string
public String str ;
//! next node of the circular list
public xStrQueue next ;
//
//!		init
public xStrQueue(){
	// A new node is a list head: key 0, empty string, next points to itself (an empty list).
	key = 0 ;
	str = "" ;
	next = this ;
}
//!		put
public xStrQueue put( String in ){
	// The new node goes directly after this one with the next key and takes over this node's
	// successor, which closes the ring back to the head. The new node is returned.
	xStrQueue nx = new xStrQueue() ;
	// The key is one more than this node's, so calling put on each returned node numbers the nodes
	// 1, 2, 3 after the head.
	nx.key = key + 1 ;
	nx.str = in ;
	// Taking over this node's successor keeps the ring closed.
	nx.next = next ;
	next = nx ;
	return nx ;
}
}
