print("hot update 101")
