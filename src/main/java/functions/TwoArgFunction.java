package functions;

public interface TwoArgFunction {
   Object invoke(Object first, Object second);
}
