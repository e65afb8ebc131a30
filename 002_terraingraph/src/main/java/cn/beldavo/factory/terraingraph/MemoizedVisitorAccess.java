/*
 * Lets a visitor expose a MemoizingVisitor, read through terraingraph$memo by
 * MemoizingVisitor.forTraversal.
 */
package cn.beldavo.factory.terraingraph;

public interface MemoizedVisitorAccess {
    MemoizingVisitor terraingraph$memo();
    MemoizingVisitor terraingraph$enableMemo();
}
