package com.torvodor.study.query.patient;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Stack{
  private final  List<Object> fList;
  private final  String itsName;

  public Stack(String theName){
    super();
    fList = new LinkedList<Object>();
    itsName = theName;
  }

  public boolean empty(){
    return (fList.size() == 0 );
  }

  /**
  * looks at the thing that is being referenced by the top of the stack
  *
  * @return Object
  */
  public Object peek(){
    Object anItem = null;
    if( !empty() ){
      anItem = fList.get(0);
    }

    return anItem;
  }
/**
  * Pops the top of the stack
  *
  * @return Object
  */
  public Object pop(){
    Object anItem = null;
    if( !empty() ){
      anItem = fList.remove(0);
    }

    return anItem;
  }
/**
  *
  * Pushes an object on to the stack
  * @param item Object
  * @return Object
  */
  public Object push(Object item){
    fList.add(0, item);
    return item;
  }
/**
  * Search for a specified object and returns the distance of the object from the top of the stack.
  *
  * @param o Object
  * @return int
  */
  public int search(Object o) {

    ListIterator i = fList.listIterator();

    while ( i.hasNext()) {
      Object obj = i.next();
      if(obj.equals(o) ) {
        int index = i.previousIndex();
        if( index == -1 ) {
          index = 0;
        }
        return index;
      } //if
    }//while
    return -1;
  }
/**
  * Returns the size of the stack.
  *
  * @return int
  */
  public int size(){
    return fList.size();
  }

  @Override
  public String toString() {

    StringBuilder aBuffer =
      new StringBuilder(16 * fList.size());
    aBuffer.append(super.toString());
    aBuffer.append(" [(");
    aBuffer.append(itsName);
    aBuffer.append(") (size = ");
    aBuffer.append(fList.size());
    aBuffer.append(")\n");
    Iterator aList = fList.iterator();
    while (aList.hasNext()) {
      aBuffer.append(aList.next());
      aBuffer.append("\n");
    }
    aBuffer.append("]");

    return aBuffer.toString();
  }
}
